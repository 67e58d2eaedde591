/*
 * Exposes the DVD state in DeviceCommands to other modules as a CommandService. queryState answers
 * one-off lookups. registerCallbackWithMask subscribes a request to a parameter id and, when
 * userId is nonzero, sends that parameter's current value at once. onCommand routes numbered
 * commands, most of them straight to DeviceCommands.modeHandler, so their effect depends on the
 * handler chosen by DvdControl.setMode. One shared instance comes from getInstance, and DvdControl
 * dispatches its events through it.
 */
package app.dvd;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.FileUtil;
import app.util.PrefsWorker;
import base.CommandService;

public class DvdService extends CommandService {
    public static DvdService instance;

    /**
     * Sets the CanUpManager tag, turns its logging off and starts the "DVD" session; getInstance
     * is the path that runs it.
     */
    public DvdService() {

        CanUpManager.setTag("Dvd-TRAN");
        CanUpManager.logEnabled = false;
        startSession("DVD");
    }

    @Override
    public void onSessionReady(PrefsWorker prefsWorker) {

    }

    /**
     * Ids 0 to 2 look up a name by an index below 10240, and ids 3 to 5 look up a value and its
     * extra by an index below 2048. Ids 6 to 10 return the combined, playback-state, playing,
     * still and pause values. These ids differ from the event ids: the combined flag is 6 here but
     * 29 as an event. A missing or out-of-range index, or any other id, returns null.
     */
    @Override
    public ModuleData queryState(int id, int[] args1, float[] args2, String[] args3) {

        switch (id) {
        case 0:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 10240) {
                return new ModuleData(DeviceCommands.namesA[args1[0]]);
            }
            break;
        case 1:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 10240) {
                return new ModuleData(DeviceCommands.namesB[args1[0]]);
            }
            break;
        case 2:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 10240) {
                return new ModuleData(DeviceCommands.namesC[args1[0]]);
            }
            break;
        case 3:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 2048) {
                return new ModuleData(DeviceCommands.valuesA[args1[0]],
                    DeviceCommands.extraA[args1[0]]);
            }
            break;
        case 4:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 2048) {
                return new ModuleData(DeviceCommands.valuesB[args1[0]],
                    DeviceCommands.extraB[args1[0]]);
            }
            break;
        case 5:
            if (hasArgs(args1, 1) && args1[0] >= 0 && args1[0] < 2048) {
                return new ModuleData(DeviceCommands.valuesC[args1[0]],
                    DeviceCommands.extraC[args1[0]]);
            }
            break;
        case 6:
            return new ModuleData(DeviceCommands.combinedFlag);
        case 7:
            return new ModuleData(DeviceCommands.playbackState);
        case 8:
            return new ModuleData(DeviceCommands.playingFlag);
        case 9:
            return new ModuleData(DeviceCommands.stillFlag);
        case 10:
            return new ModuleData(DeviceCommands.pauseFlag);
        }

        return null;
    }

    @Override
    public void registerCallback(Request req, int cmd) {

        if (req == null) {
            return;
        }

        CanUpManager.attach(req, cmd);
    }

    /**
     * The request is subscribed to param first, and only a nonzero userId also gets the current
     * value at once. Param ids match the event ids DvdControl dispatches, so a subscriber starts
     * from the same value later events update. Ids with no case here, such as 9 to 11, 33 and 39,
     * are subscribed but get no initial value.
     */
    @Override
    public void registerCallbackWithMask(Request req, int param, int userId) {

        if (req == null) {
            return;
        }

        CanUpManager.subscribe(req, param);

        if (userId == 0) {
            return;
        }

        switch (param) {
        case 0:
            CanUpManager.sendString(req, param, DeviceCommands.pathName);
            break;
        case 1:
            CanUpManager.sendString(req, param, DeviceCommands.discName);
            break;
        case 2:
            CanUpManager.sendString(req, param, DeviceCommands.volumeLabel);
            break;
        case 3:
            CanUpManager.sendInt(req, param, DeviceCommands.audioTrack);
            break;
        case 4:
            CanUpManager.sendInt(req, param, DeviceCommands.audioLevel);
            break;
        case 5:
            CanUpManager.sendInt(req, param, DeviceCommands.contrast);
            break;
        case 6:
            CanUpManager.sendInt(req, param, DeviceCommands.subpictureTrack);
            break;
        case 7:
            CanUpManager.sendInt(req, param, DeviceCommands.aspectMode);
            break;
        case 8:
            CanUpManager.sendInt(req, param, DeviceCommands.saturation);
            break;
        case 12:
            CanUpManager.sendInt(req, param, DeviceCommands.elapsedTime);
            break;
        case 13:
            CanUpManager.sendInt(req, param, DeviceCommands.totalTime);
            break;
        case 14:
            CanUpManager.sendInt(req, param, DeviceCommands.titleNumber);
            break;
        case 15:
            CanUpManager.sendInt(req, param, DeviceCommands.titleCount);
            break;
        case 16:
            CanUpManager.sendString(req, param, DeviceCommands.discLabel);
            break;
        case 17:
            CanUpManager.sendInt(req, param, DeviceCommands.repeatMode);
            break;
        case 18:
            CanUpManager.sendInt(req, param, DeviceCommands.chapterIndex);
            break;
        case 19:
            CanUpManager.sendInt(req, param, DeviceCommands.chapterNumber);
            break;
        case 20:
            CanUpManager.sendInt(req, param, DeviceCommands.playbackState);
            break;
        case 21:
            CanUpManager.sendInt(req, param, DeviceCommands.discState);
            break;
        case 22:
            CanUpManager.sendInt(req, param, DeviceCommands.programCount);
            break;
        case 23:
            CanUpManager.sendInt(req, param, DeviceCommands.timeFormat);
            break;
        case 24:
            CanUpManager.sendInt(req, param, DeviceCommands.mode);
            break;
        case 25:
            CanUpManager.sendInt(req, param, DeviceCommands.playbackMode);
            break;
        case 26:
            CanUpManager.sendInt(req, param, DeviceCommands.playingFlag);
            break;
        case 27:
            CanUpManager.sendInt(req, param, DeviceCommands.stillFlag);
            break;
        case 28:
            CanUpManager.sendInt(req, param, DeviceCommands.pauseFlag);
            break;
        case 29:
            CanUpManager.sendInt(req, param, DeviceCommands.combinedFlag);
            break;
        case 30:
            CanUpManager.sendString(req, param, DeviceCommands.menuLanguage);
            break;
        case 31:
            CanUpManager.sendInt(req, param, DeviceCommands.zoomLevel);
            break;
        case 32:
            CanUpManager.sendInt(req, param, DeviceCommands.outputFormat);
            break;
        case 34:
            CanUpManager.sendInt(req, param, DeviceCommands.screenMode);
            break;
        case 35:
            CanUpManager.sendInt(req, param, DeviceCommands.region);
            break;
        case 36:
            CanUpManager.sendInt(req, param, DeviceCommands.discFlag);
            break;
        case 37:
            // A pendingValue of 4 sends nothing for id 37.
            if (DeviceCommands.pendingValue != 4) {
                CanUpManager.sendInt(req, param, DeviceCommands.pendingValue);
            }
            break;
        case 38:
            CanUpManager.sendInt(req, param, DeviceCommands.angleMode);
            break;
        }
    }

    /**
     * Commands needing arguments do nothing when hasArgs finds too few ints, except 24, which
     * still reaches the play/pause call.
     */
    @Override
    public void onCommand(int command, int[] i1, float[] f1, String[] s1) {

        switch (command) {
        case 0:
            // Runs the handler's initialization only while DeviceCommands.initialized is false.
            if (!DeviceCommands.initialized) {
                DeviceCommands.modeHandler.initialize();
            }
            break;

        case 1:
            if (hasArgs(i1, 1)) {
                // The stored repeat mode is dispatched as event 17 before the handler receives the
                // requested one; this line leaves the stored value unchanged.
                DvdControl.sendEvent(17, DeviceCommands.repeatMode);
                DeviceCommands.modeHandler.setRepeat(i1[0]);
            }
            break;

        case 2:
            if (hasArgs(i1, 1)) {
                DeviceCommands.modeHandler.playTrack(i1[0]);
            }
            break;

        case 3:
            // jumpTo needs two ints, so a single argument is ignored.
            if (hasArgs(i1, 2)) {
                DeviceCommands.modeHandler.jumpTo(i1[0], i1[1]);
            }
            break;

        case 4:
            if (hasArgs(i1, 1)) {
                DeviceCommands.modeHandler.inputDigit(i1[0]);
            }
            break;

        case 5:
            DeviceCommands.modeHandler.play();
            break;

        case 6:
            DeviceCommands.modeHandler.pause();
            break;

        case 7:
            DeviceCommands.modeHandler.stop();
            break;

        case 8:
            DeviceCommands.modeHandler.next();
            break;

        case 9:
            DeviceCommands.modeHandler.previous();
            break;

        case 10:
            DeviceCommands.modeHandler.fastForward();
            break;

        case 11:
            DeviceCommands.modeHandler.rewind();
            break;

        case 12:
            DeviceCommands.modeHandler.openMenu();
            break;

        case 13:
            DeviceCommands.modeHandler.openTitleMenu();
            break;

        case 14:
            DeviceCommands.modeHandler.select();
            break;

        case 15:
            DeviceCommands.modeHandler.moveUp();
            break;

        case 16:
            DeviceCommands.modeHandler.moveDown();
            break;

        case 17:
            DeviceCommands.modeHandler.moveLeft();
            break;

        case 18:
            DeviceCommands.modeHandler.moveRight();
            break;

        case 19:
            DeviceCommands.modeHandler.goBack();
            break;

        case 20:
            if (hasArgs(i1, 1)) {
                DeviceCommands.modeHandler.sendKey(i1[0]);
            }
            break;

        case 21:
            if (hasArgs(i1, 1)) {
                // 0 and 1 set the playback mode, 2 toggles it, and other values change nothing.
                DvdControl.selectMode(i1[0]);
            }
            break;

        case 22:
            // Needs at least one string, checked by FileUtil.hasLength.
            if (FileUtil.hasLength(s1, 1)) {
                DvdControl.logMessage(s1[0]);
            }
            break;

        case 23:
            DeviceCommands.modeHandler.eject();
            break;

        case 24:
            // Without an argument the play mode is left as it is, but the fall-through still calls
            // playPause.
            if (hasArgs(i1, 1)) {
                DeviceCommands.modeHandler.setPlayMode(i1[0]);
            }
            // falls through into case 25

        case 25:
            DeviceCommands.modeHandler.playPause();
            break;

        }
    }

    @Override
    public void onNotify(int event, int[] i1, float[] f1, String[] s1) {

    }

    /**
     * Null-safe length check: a one-element array fails a count of 2, so command 3 is skipped.
     */
    public final boolean hasArgs(int[] args, int count) {

        return args != null && args.length >= count;
    }

    /**
     * Synchronized on the class, so two racing first calls through here create one instance, and
     * the constructor's session start runs once on that path.
     */
    public static synchronized DvdService getInstance() {

        if (instance == null) {
            instance = new DvdService();
        }

        return instance;
    }
}
