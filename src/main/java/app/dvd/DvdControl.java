/*
 * Keeps the DVD state fields in DeviceCommands in step with listeners and the MCU. Each setter
 * stores a value only when it differs from the stored one, then dispatches it under a fixed event
 * id to the DvdService singleton. Several setters also send serial frames to the MCU, many of them
 * only while DataState.currentAppId is 4. Two tasks run on TickTimer.tick1000Ms through postTask
 * and cancelTask: one counts down a disc-state reset and the other an auto-stop. setMode swaps the
 * mode handler that DvdService forwards its commands to.
 */
package app.dvd;

import app.cache.store.BootConfig;
import app.core.AppConfig;
import app.core.SystemController;
import app.ipc.Request;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;
import app.util.FileUtil;
import app.util.ModuleCallbackList;
import app.util.TickTimer;
import base.CommandService;
import protocol.SerialDeviceSetup;

public class DvdControl {
    /**
     * Each run lowers DeviceCommands.countdown by one. At zero or below it clears the disc state
     * and removes itself, so a start value of 3 fires on the third run.
     */
    public static final Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            if (--DeviceCommands.countdown <= 0) {
                setDiscState(0);
                cancelTask(this);
            }
        }
    };

    public static int forcedMode = 0;

    /**
     * Counts only while the MCU is on, the playing flag is set, app 4 is current and playbackState
     * is 1. When resumeTimer reaches zero with sysFlag 0, it moves to state 3, and that transition
     * cancels this task. While sysFlag is set, the timer keeps falling, and the switch waits for a
     * run with sysFlag 0.
     */
    public static final Runnable autoStopTask = new Runnable() {

        @Override
        public void run() {

            if (DataState.mcuOn == 0 || DeviceCommands.playingFlag == 0
                || DataState.currentAppId != 4 || DeviceCommands.playbackState != 1) {
                return;
            }

            if (--DeviceCommands.resumeTimer <= 0 && DataState.sysFlag == 0) {
                setPlaybackState(3);
            }
        }
    };

    public static void postTask(Runnable r) {

        TickTimer.tick1000Ms.addTask(r);
    }

    public static void cancelTask(Runnable r) {

        TickTimer.tick1000Ms.removeTask(r);
    }

    /**
     * Titles are stored 0-based and sent 1-based, and nothing is sent when that exceeds
     * titleCount, so a count of 0 suppresses the frame. Title and count go as big-endian byte
     * pairs: index 299 becomes 300, which is sent as 1 and 44. The chapter keeps only its low
     * byte.
     */
    public static void sendChapterInfo(int titleNumber, int titleCount, int chapterNumber) {

        int ti = titleNumber + 1;

        if (ti > titleCount)
            return;

        if (DataState.currentAppId == 4) {
            SerialDeviceSetup.sendMcuData(228, 207, 0, ti >> 8 & 255, ti & 255, 0, 0,
                titleCount >> 8 & 255, titleCount & 255, 0, chapterNumber & 255, 0, 0, 0,
                0);
        }
    }

    /**
     * Elapsed time is split, as seconds, into hours, minutes and seconds, so 3725 gives 1, 2, 5.
     * totalTime goes as four big-endian bytes. The fourth byte is 1 only when a non-empty path
     * name is stored.
     */
    public static void sendTimeInfo(int elapsedTime, int totalTime) {

        if (elapsedTime > totalTime)
            return;

        if (DataState.currentAppId == 4) {
            SerialDeviceSetup
                .sendMcuData(228, 206, elapsedTime / 3600 & 255,
                    elapsedTime % 3600 / 60 & 255, elapsedTime % 60,
                    DeviceCommands.pathName == null || DeviceCommands.pathName.isEmpty()
                                                                                         ? 0
                                                                                         : 1,
                    totalTime >> 24 & 255, totalTime >> 16 & 255, totalTime >> 8 & 255,
                    totalTime & 255);
        }
    }

    public static void sendDisplayInfo() {

        SerialDeviceSetup.sendMcuData(228, 204, getAspectCode(), 0, getDisplayCode(),
            DeviceCommands.screenMode);
    }

    public static void sendStrings(int id, String... values) {

        dispatchEvent(id, null, null, values);
    }

    public static void sendEvent(int id, int... values) {

        dispatchEvent(id, values, null, null);
    }

    /**
     * Maps zoomLevel to the aspect byte of the display frame; levels outside 1 to 5 give 0.
     */
    public static int getAspectCode() {

        switch (DeviceCommands.zoomLevel) {
        case 1:
            return 2;
        case 2:
            return 8;
        case 3:
            return 12;
        case 4:
            return 5;
        case 5:
            return 7;
        default:
            return 0;
        }
    }

    /**
     * Formats 0, 1 and any unlisted value give 0.
     */
    public static int getDisplayCode() {

        switch (DeviceCommands.outputFormat) {
        case 2:
            return 3;
        case 3:
            return 4;
        case 4:
            return 32;
        case 0, 1:
        default:
            return 0;
        }
    }

    public static int getAngleCode() {

        switch (DeviceCommands.angleMode) {
        case 1:
            return 9;
        case 2:
            return 5;
        case 3:
            return 1;
        case 4:
            return 3;
        case 0:
        default:
            return 0;
        }
    }

    /**
     * Clears each field through its setter, so only fields that actually change fire events and
     * frames. Elapsed time is cleared before the total, so with app 4 current and a nonzero old
     * total, the time frame goes out as 0 against the old total and then as 0 against 0. Clearing
     * the title count after the title number suppresses the last chapter frame, since title 1
     * exceeds a count of 0.
     */
    public static void reset() {

        resetAll();

        setRepeatMode(0);

        setChapterIndex(0);

        setElapsedTime(0);

        setTotalTime(0);

        setTitleNumber(0);

        setTitleCount(0);

        setDiscLabel(null);

        setPathName(null);

        setDiscName(null);

        setVolumeLabel(null);
    }

    /**
     * Only these six setters run under DeviceCommands.lock; no other setter in this class takes
     * it.
     */
    public static void resetAll() {

        synchronized (DeviceCommands.lock) {
            setAudioTrack(0);

            setAudioLevel(0);

            setContrast(0);

            setSubpictureTrack(0);

            setAspectMode(0);

            setSaturation(0);
        }
    }

    /**
     * Unlike the still and pause flags, event 26 goes out only while playbackMode is 1, though the
     * combined state updates either way. Dropping to 0 while playbackState is 6 and app 4 is not
     * current writes a two-byte command to the mode handler.
     */
    public static void setPlayingFlag(int flag) {

        if (DeviceCommands.playingFlag != flag) {
            DeviceCommands.playingFlag = flag;

            if (DeviceCommands.playbackMode == 1) {
                sendEvent(26, flag);
            }

            updateState();

            if (flag != 0) {
                MainControl.setIdleState(0);
            } else if (DeviceCommands.playbackState == 6 && DataState.currentAppId != 4) {
                byte[] command = {2, 91};
                DeviceCommands.modeHandler.write(command, 0, 2);
            }
        }
    }

    public static void setStillFlag(int flag) {

        if (DeviceCommands.stillFlag != flag) {
            DeviceCommands.stillFlag = flag;
            sendEvent(27, flag);

            updateState();

            if (flag != 0) {
                MainControl.setIdleState(0);
            }
        }
    }

    public static void setPauseFlag(int flag) {

        if (DeviceCommands.pauseFlag != flag) {
            DeviceCommands.pauseFlag = flag;
            sendEvent(28, flag);

            updateState();

            if (flag != 0) {
                MainControl.setIdleState(0);
            }
        }
    }

    /**
     * The combined flag is 1 when any of the three flags is nonzero. On a change it also refreshes
     * the app-enabled state. Turning on while playbackState is 2 sends event 20 with 1, although
     * the stored state stays 2.
     */
    public static void updateState() {

        int state = (DeviceCommands.playingFlag != 0 || DeviceCommands.stillFlag != 0
            || DeviceCommands.pauseFlag != 0) ? 1 : 0;

        if (DeviceCommands.combinedFlag != state) {
            DeviceCommands.combinedFlag = state;
            sendEvent(29, state);

            DeviceDriver.activityObserver.notifyChanged();

            notifyListener(null);

            if (state != 0 && DeviceCommands.playbackState == 2) {
                sendEvent(20, 1);
            }
        }
    }

    /**
     * Value 2 toggles, since (mode + 1) & 1 maps 0 to 1 and 1 to 0; values other than 0, 1 and 2
     * are ignored.
     */
    public static void selectMode(int value) {

        switch (value) {
        case 0:
            setPlaybackMode(0);
            break;

        case 1:
            setPlaybackMode(1);
            break;

        case 2:
            setPlaybackMode(DeviceCommands.playbackMode + 1 & 1);
            break;
        }

    }

    /**
     * Reapplies the current mode so the override takes effect at once. Setting it back to 0 after
     * a nonzero value leaves the mode at 1 rather than restoring an earlier one.
     */
    public static void setForcedMode(int i) {

        forcedMode = i;

        setPlaybackMode(DeviceCommands.playbackMode);
    }

    /**
     * On a change, the mode goes out as event 25, the DVD app is enabled when the mode is nonzero,
     * and the value is written to BootConfig byte 143.
     */
    public static void setPlaybackMode(int mode) {

        // while a forced mode is set, mode 1 is always used
        if (forcedMode != 0) {
            mode = 1;
        }

        if (DeviceCommands.playbackMode != mode) {
            DeviceCommands.playbackMode = mode;
            sendEvent(25, mode);

            notifyListener(null);

            BootConfig.writeByte(143, mode);
        }
    }

    /**
     * A request for state 1 restarts resumeTimer at 35 and reloads the saved program count before
     * the equality check, so repeated requests restart the auto-stop countdown. The task is posted
     * only on entering state 1 and cancelled only on leaving it. For frames, state 2 sends 0;
     * state 1 sends 1 plus (11, 1, 1); every other state sends 2 plus (11, 1, 0).
     */
    public static void setPlaybackState(int value) {

        if (value == 1) {
            DeviceCommands.resumeTimer = 35;
            setProgramCount(DeviceCommands.savedProgramCount);
        }

        if (DeviceCommands.playbackState == value)
            return;

        if (value == 1) {
            postTask(autoStopTask);
        } else if (DeviceCommands.playbackState == 1) {
            cancelTask(autoStopTask);
        }

        DeviceCommands.playbackState = value;
        sendEvent(20, value);

        DeviceDriver.playbackObserver.notifyChanged();

        if (value == 2) {
            SerialDeviceSetup.sendMcuData(228, 32, 0);
        } else if (value == 1) {
            SerialDeviceSetup.sendMcuData(228, 32, 1);
            SerialDeviceSetup.sendMcuData(11, 1, 1);
        } else {
            SerialDeviceSetup.sendMcuData(228, 32, 2);
            SerialDeviceSetup.sendMcuData(11, 1, 0);
        }
    }

    public static void setAudioTrack(int track) {

        if (DeviceCommands.audioTrack != track) {
            DeviceCommands.audioTrack = track;
            sendEvent(3, track);
        }
    }

    public static void setAudioLevel(int level) {

        if (DeviceCommands.audioLevel != level) {
            DeviceCommands.audioLevel = level;
            sendEvent(4, level);
        }
    }

    public static void setContrast(int level) {

        if (DeviceCommands.contrast != level) {
            DeviceCommands.contrast = level;
            sendEvent(5, level);
        }
    }

    public static void setSubpictureTrack(int track) {

        if (DeviceCommands.subpictureTrack != track) {
            DeviceCommands.subpictureTrack = track;
            sendEvent(6, track);
        }
    }

    public static void setSaturation(int level) {

        if (DeviceCommands.saturation != level) {
            DeviceCommands.saturation = level;
            sendEvent(8, level);
        }
    }

    public static void setMute(int mute) {

        if (DeviceCommands.mute != mute) {
            DeviceCommands.mute = mute;
            DeviceCommands.muteHolder.update(mute);
            sendEvent(39, mute);
        }
    }

    /**
     * Sets the DVD package's enabled state from playbackMode on every call. A registry entry is
     * queued only for a non-null request while the package is active; calls inside this class pass
     * null.
     */
    public static void notifyListener(Request req) {

        int active = (DeviceCommands.playbackMode != 0) ? 1 : 0;

        SystemController.setAppEnabled(AppConfig.dvdPackage, active);

        if (req != null && active == 1) {
            ModuleCallbackList reg = MainController.getInstance().getRegistry();

            if (reg != null) {
                reg.enqueueIntString(req, 39, 1, AppConfig.dvdPackage);
            }
        }
    }

    public static void setAspectMode(int mode) {

        if (DeviceCommands.aspectMode != mode) {
            DeviceCommands.aspectMode = mode;
            sendEvent(7, mode);
        }
    }

    /**
     * Zoom, output format and screen mode all feed the display frame, so a change to any of them
     * resends it while app 4 is current.
     */
    public static void setZoomLevel(int level) {

        if (DeviceCommands.zoomLevel != level) {
            DeviceCommands.zoomLevel = level;
            sendEvent(31, level);

            if (DataState.currentAppId == 4) {
                sendDisplayInfo();
            }
        }
    }

    public static void setOutputFormat(int format) {

        if (DeviceCommands.outputFormat != format) {
            DeviceCommands.outputFormat = format;
            sendEvent(32, format);

            if (DataState.currentAppId == 4) {
                sendDisplayInfo();
            }
        }
    }

    /**
     * The event fires only on a change, but the media title is pushed on every call while app 4 is
     * current; setDiscName and setVolumeLabel follow the same pattern.
     */
    public static void setPathName(String tag) {

        if (!FileUtil.equalsNullable(DeviceCommands.pathName, tag)) {
            DeviceCommands.pathName = tag;
            sendStrings(0, tag);
        }

        if (DataState.currentAppId == 4) {
            MainControl.sendMediaTitle(DeviceCommands.pathName);
        }
    }

    public static void setDiscName(String label) {

        if (!FileUtil.equalsNullable(DeviceCommands.discName, label)) {
            DeviceCommands.discName = label;
            sendStrings(1, label);
        }

        if (DataState.currentAppId == 4) {
            MainControl.sendMediaArtist(DeviceCommands.discName);
        }
    }

    public static void setVolumeLabel(String volume) {

        if (!FileUtil.equalsNullable(DeviceCommands.volumeLabel, volume)) {
            DeviceCommands.volumeLabel = volume;
            sendStrings(2, volume);
        }

        if (DataState.currentAppId == 4) {
            MainControl.sendMediaAlbum(DeviceCommands.volumeLabel, "");
        }
    }

    /**
     * A change to either time resends the time frame with both current values.
     */
    public static void setElapsedTime(int time) {

        if (DeviceCommands.elapsedTime != time) {
            DeviceCommands.elapsedTime = time;
            sendEvent(12, time);

            sendTimeInfo(DeviceCommands.elapsedTime, DeviceCommands.totalTime);
        }
    }

    public static void setTotalTime(int time) {

        if (DeviceCommands.totalTime != time) {
            DeviceCommands.totalTime = time;
            sendEvent(13, time);

            sendTimeInfo(DeviceCommands.elapsedTime, DeviceCommands.totalTime);
        }
    }

    /**
     * Title number, title count and chapter number each resend the chapter frame built from all
     * three current values.
     */
    public static void setTitleNumber(int number) {

        if (DeviceCommands.titleNumber != number) {
            DeviceCommands.titleNumber = number;
            sendEvent(14, number);

            sendChapterInfo(DeviceCommands.titleNumber, DeviceCommands.titleCount,
                DeviceCommands.chapterNumber);
        }
    }

    public static void setTitleCount(int count) {

        if (DeviceCommands.titleCount != count) {
            DeviceCommands.titleCount = count;
            sendEvent(15, count);

            sendChapterInfo(DeviceCommands.titleNumber, DeviceCommands.titleCount,
                DeviceCommands.chapterNumber);
        }
    }

    public static void setDiscLabel(String label) {

        if (!FileUtil.equalsNullable(DeviceCommands.discLabel, label)) {
            DeviceCommands.discLabel = label;
            sendStrings(16, label);
        }
    }

    public static void setRepeatMode(int mode) {

        if (DeviceCommands.repeatMode != mode) {
            DeviceCommands.repeatMode = mode;
            sendEvent(17, mode);
        }
    }

    public static void setChapterIndex(int index) {

        if (DeviceCommands.chapterIndex != index) {
            DeviceCommands.chapterIndex = index;
            sendEvent(18, index);
        }
    }

    public static void setChapterNumber(int number) {

        if (DeviceCommands.chapterNumber != number) {
            DeviceCommands.chapterNumber = number;
            sendEvent(19, number);

            sendChapterInfo(DeviceCommands.titleNumber, DeviceCommands.titleCount,
                DeviceCommands.chapterNumber);
        }
    }

    public static void setDiscState(int state) {

        if (DeviceCommands.discState != state) {
            DeviceCommands.discState = state;

            sendEvent(21, state);
        }
    }

    public static void setTimeFormat(int format) {

        if (DeviceCommands.timeFormat != format) {
            DeviceCommands.timeFormat = format;

            sendEvent(23, format);
        }
    }

    public static void setProgramCount(int count) {

        if (DeviceCommands.programCount != count) {
            DeviceCommands.programCount = count;
            sendEvent(22, count);
        }
    }

    public static void setMenuLanguage(String language) {

        if (!FileUtil.equalsNullable(DeviceCommands.menuLanguage, language)) {
            DeviceCommands.menuLanguage = language;
            sendStrings(30, language);
        }
    }

    public static void setScreenMode(int mode) {

        if (DeviceCommands.screenMode != mode) {
            DeviceCommands.screenMode = mode;
            sendEvent(34, mode);

            if (DataState.currentAppId == 4) {
                sendDisplayInfo();
            }
        }
    }

    public static void setRegion(int region) {

        if (DeviceCommands.region != region) {
            DeviceCommands.region = region;
            sendEvent(35, region);
        }
    }

    public static void setDiscFlag(int flag) {

        if (DeviceCommands.discFlag != flag) {
            DeviceCommands.discFlag = flag;
            sendEvent(36, flag);
        }
    }

    public static void setAngleMode(int mode) {

        if (DeviceCommands.angleMode != mode) {
            DeviceCommands.angleMode = mode;
            sendEvent(38, mode);

            if (DataState.currentAppId == 4) {
                SerialDeviceSetup.sendMcuData(228, 205, getAngleCode(), 0, 0);
            }
        }
    }

    /**
     * Synchronized on the class. The mode is stored and the old handler detached before the new
     * one is built and attached, and event 24 follows. Modes 4 and 5 share CanDriver, and unknown
     * modes fall back to ChangeEvents as 0 does, while the raw value is what gets stored and
     * dispatched.
     */
    public static synchronized void setMode(int mode) {

        if (DeviceCommands.mode == mode) {
            return;
        }

        DeviceCommands.mode = mode;
        DeviceCommands.modeHandler.detach();

        switch (DeviceCommands.mode) {
        case 0:
        default:
            DeviceCommands.modeHandler = new ChangeEvents();
            break;

        case 1:
            DeviceCommands.modeHandler = new DvdController();
            break;

        case 2:
            DeviceCommands.modeHandler = new AltitudeFilter();
            break;

        case 3:
            DeviceCommands.modeHandler = new DiscController();
            break;

        case 4:
        case 5:
            DeviceCommands.modeHandler = new CanDriver();
            break;
        }

        DeviceCommands.modeHandler.attach();

        sendEvent(24, mode);
    }

    /**
     * DvdService.getInstance builds the service on first use, so the first dispatched event also
     * constructs it and starts its session.
     */
    public static void dispatchEvent(int eventId, int[] i1, float[] f1, String[] s1) {

        CommandService service = DvdService.getInstance();

        if (service != null) {
            service.dispatchUpdate(eventId, i1, f1, s1);
        }
    }

    /**
     * Only mode 1 uploads the message; null messages and other modes do nothing.
     */
    public static void logMessage(String message) {

        if (message == null) {
            return;
        }

        if (DeviceCommands.mode == 1) {
            DvdController.uploadFile(message);
        }
    }
}
