/*
 * Connects to a remote player module through PsServiceManager and turns its event codes into
 * HandlerDvd updates, rebuilding the CD track names and title text whenever the track number,
 * track count or media type changes. Outgoing keys mostly go through DataDvd.PROXY, either as bare
 * signals or as values with an argument, and the mode values all travel under value code 0. cmdIn
 * attaches the service listener, the MCU-on poller, the app-id poller and a foreground listener,
 * and cmdOut detaches the same objects. Both pollers read shared static state (DataDvd.sPage,
 * DataMain.sAppId, DataMain.sMcuOn, DataBt.sPhoneWork) to decide which mode to send, and
 * StatusPoller keeps two flags across runs.
 */
package module.dvd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import module.bt.DataBt;
import app.DataApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteToolkit;
import monitor.MonitorTop;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ITopListener;
import util.ToolkitMisc;
import util.HandlerNotRemove;
import dev.ToolkitDev;
import svc.bridge.PsServiceManager;

/**
 * Drives the player through DataDvd.PROXY and the PsServiceManager connection. Eject
 * is the only key here that goes out as MCU data through ToolkitDev instead.
 */
public class CmdDvd8700 extends ICmdDvd.BaseDvd {
    /**
     * One instance is both the PsServiceManager listener and the per-code callback handed to the
     * proxy, so the unregister calls in onDisconnected match the earlier registrations by
     * identity.
     */
    public class ServiceCallback extends IModuleCallback.Stub implements svc.bridge.ServiceCallback {
        /**
         * True only for a non-null array with at least n entries; this guards every ints[0] read
         * below.
         */
        public final boolean hasIntArgs(int[] ints, int n) {
            return ints != null && ints.length >= n;
        }

        @Override
        public void update(int code, int[] ints, float[] floats, String[] strings) {
            // Event codes not listed below are ignored. When a case needs ints[0], a null or empty
            // array drops the event without any update.
            switch (code) {
                // Codes 12 and 13 carry the play time and total time as the first int and only
                // forward it to HandlerDvd.
                case 12:
                    if (hasIntArgs(ints, 1)) {
                        HandlerDvd.playTime(ints[0]);
                        break;
                    }
                    break;
                case 13:
                    if (hasIntArgs(ints, 1)) {
                        HandlerDvd.totalTime(ints[0]);
                        break;
                    }
                    break;
                // Each refresh runs after the HandlerDvd call, so it reads whatever DataDvd state
                // that call leaves behind.
                case 14:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        HandlerDvd.playTrack(ints[0]);
                        // The display text is rebuilt after every title-number update.
                        CmdDvd8700.refreshTitle(CmdDvd8700.this);
                        break;
                    }
                    break;
                case 15:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        HandlerDvd.totalTrack(ints[0]);
                        // The track list is rebuilt before the title text, here and for code 17.
                        CmdDvd8700.refreshTrackList(CmdDvd8700.this);
                        CmdDvd8700.refreshTitle(CmdDvd8700.this);
                        break;
                    }
                    break;
                // The remaining codes sit in a nested switch, and a code that matches neither
                // switch passes through both and does nothing.
                default:
                    switch (code) {
                        case 17:
                            if (hasIntArgs(ints, 1)) {
                                HandlerDvd.playMediaType(ints[0]);
                                CmdDvd8700.refreshTrackList(CmdDvd8700.this);
                                CmdDvd8700.refreshTitle(CmdDvd8700.this);
                                break;
                            }
                            break;
                        case 20:
                            if (hasIntArgs(ints, 1)) {
                                if (ints[0] == 1 && DataDvd.sPage != 2) {
                                    HandlerDvd.page(ints[0]);
                                    break;
                                } else {
                                    HandlerDvd.page(ints[0]);
                                    break;
                                }
                            }
                            break;
                        case 31:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                // Codes 31, 32, 35, 36 and 38 each forward only the first int to
                                // one HandlerDvd setter, with no refresh afterwards.
                                HandlerDvd.playState(ints[0]);
                                break;
                            }
                            break;
                        case 32:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                HandlerDvd.repState(ints[0]);
                                break;
                            }
                            break;
                        case 33:
                            // Passes the whole array on without a length check, so ints may be
                            // null here.
                            HandlerDvd.update(33, ints);
                            break;
                        case 35:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                HandlerDvd.touchState(ints[0]);
                                break;
                            }
                            break;
                        case 36:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                HandlerDvd.speedMode(ints[0]);
                                break;
                            }
                            break;
                        case 38:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                HandlerDvd.discType(ints[0]);
                                break;
                            }
                            break;
                    }
            }
        }

        @Override
        public void onConnected(final IRemoteToolkit remote) {
            try {
                // Attaches service 3 first, then registers the same twelve codes that
                // dispatchEvent handles. Code 33 is the only one registered with mask 0.
                DataDvd.PROXY.setRemote(remote.getRemoteModule(3));
                // Each register call passes the code and a second argument of 1, except code 33.
                // The order here differs from the numeric order but registers the same set that
                // update switches on.
                DataDvd.PROXY.register(this, 12, 1);
                DataDvd.PROXY.register(this, 13, 1);
                DataDvd.PROXY.register(this, 17, 1);
                DataDvd.PROXY.register(this, 20, 1);
                DataDvd.PROXY.register(this, 33, 0);
                DataDvd.PROXY.register(this, 14, 1);
                DataDvd.PROXY.register(this, 15, 1);
                DataDvd.PROXY.register(this, 32, 1);
                DataDvd.PROXY.register(this, 35, 1);
                DataDvd.PROXY.register(this, 31, 1);
                DataDvd.PROXY.register(this, 36, 1);
                DataDvd.PROXY.register(this, 38, 1);
                // On connect, mode 0 is sent only when the current app id is already 4.
                if (DataMain.sAppId == 4) {
                    CmdDvd8700.applyMode0(CmdDvd8700.this);
                }
                // Value 21 tells the service whether the player package is in the foreground at
                // connect time: 1 if it is, 0 if not.
                if ("com.valdetra.dvd".equals(MonitorTop.getInstance().getTopPackageName())) {
                    DataDvd.PROXY.sendValue(21, 1);
                } else {
                    DataDvd.PROXY.sendValue(21, 0);
                }
            } catch (RemoteException e) {
                // A RemoteException at any step skips every later registration, the mode send and
                // value 21, and is only logged.
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected() {
            // If the shared service is gone, only the remote is cleared. Otherwise
            // registerCallback is called for the same twelve codes before the remote is cleared.
            if (PsServiceManager.getInstance().getService() == null) {
                DataDvd.PROXY.setRemote(null);
                return;
            }
            // Each call here is unregister, with the same instance and code as the register call
            // in onConnected, and the remote is cleared last.
            DataDvd.PROXY.unregister(this, 12);
            DataDvd.PROXY.unregister(this, 13);
            DataDvd.PROXY.unregister(this, 17);
            DataDvd.PROXY.unregister(this, 20);
            DataDvd.PROXY.unregister(this, 33);
            DataDvd.PROXY.unregister(this, 14);
            DataDvd.PROXY.unregister(this, 15);
            DataDvd.PROXY.unregister(this, 32);
            DataDvd.PROXY.unregister(this, 35);
            DataDvd.PROXY.unregister(this, 31);
            DataDvd.PROXY.unregister(this, 36);
            DataDvd.PROXY.unregister(this, 38);
            DataDvd.PROXY.setRemote(null);
        }
    }

    /**
     * Runs from channelA at slot 1. Each flag is set in one branch and cleared in another, so each
     * action fires once per cycle.
     */
    public class StatusPoller implements Runnable {
        /**
         * Set when mode 1 is applied and cleared on the next run that sees app id 4. While it is
         * set, runs with other ids send nothing new.
         */
        public boolean checkInProgress;

        // Re-sends the playback state one second after mode 1 was applied
        public class DelayedStatusCheck implements Runnable {
            @Override
            public void run() {
                // Skipped if the id reached 4 within that second, since that run reports the state
                // itself, or if a resume after a call is pending.
                if (DataMain.sAppId != 4 && !StatusPoller.this.pendingTrackCheck) {
                    HandlerDvd.update(20, 1);
                }
            }
        }

        /**
         * Set during a call when the previous app id was 4. It makes the next run with id 4 call
         * play() instead of reporting the page, and it suppresses DelayedStatusCheck.
         */
        public boolean pendingTrackCheck;

        public StatusPoller() {
        }

        @Override
        public void run() {
            Log.d("dvd", "appId = " + DataMain.sAppId);
            // App id 4 ends the cycle. Clearing checkInProgress lets mode 1 be applied again the
            // next time the id moves away from 4.
            if (DataMain.sAppId == 4) {
                this.checkInProgress = false;
                // A title key queued during a call is sent here in place of the playback state.
                if (this.pendingTrackCheck) {
                    this.pendingTrackCheck = false;
                    // play() sends signal 10, the counterpart to signal 11 from the pause() that
                    // was sent when the call began.
                    CmdDvd8700.this.play();
                    return;
                }
                // Mode 2 is reported as playback state 1; other modes are forwarded unchanged.
                if (DataDvd.sPage == 2) {
                    // For example, page 2 makes this send update(20, 1), while page 5 would send
                    // update(20, 5).
                    HandlerDvd.update(20, 1);
                    return;
                } else {
                    HandlerDvd.update(20, DataDvd.sPage);
                    return;
                }
            }
            // Page 6 returns before the call and mode-1 checks, so checkInProgress is left as it
            // was.
            if (DataDvd.sPage == 6) {
                return;
            }
            // During an active call nothing is sent unless bootState is 4. In that case the menu
            // key and mode 3 go out, and a title key is queued.
            if (DataBt.sPhoneWork != 0) {
                // Worked case: a call is active and the previous id was 4, so signal 11 and value
                // (0, 3) go out and the flag is set. When id 4 is next seen, signal 10 goes out.
                if (DataMain.sAppIdPre == 4) {
                    this.pendingTrackCheck = true;
                    CmdDvd8700.this.pause();
                    CmdDvd8700.applyMode3(CmdDvd8700.this);
                    return;
                }
                return;
            }
            // Mode 1 and the delayed check are issued once, then held off until the id reaches 4.
            // If it never reaches 4, they are not retried.
            if (!this.checkInProgress) {
                this.checkInProgress = true;
                CmdDvd8700.applyMode1(CmdDvd8700.this);
                // A new DelayedStatusCheck is posted each time mode 1 is applied, and it fires
                // 1000 ms later on HandlerNotRemove.
                HandlerNotRemove.getInstance().postDelayed(new DelayedStatusCheck(), 1000L);
            }
        }
    }

    /**
     * These are created once in the constructor and kept, so cmdOut can remove exactly the objects
     * cmdIn added.
     */
    public svc.bridge.ServiceCallback callback;
    public Runnable pollTask;
    public Runnable statusPoller;

    public CmdDvd8700() {
        this.callback = new ServiceCallback();
        // Runs from channelC at slot 0. While mcuOn is 0, mode 2 is sent on every run. cdChecked
        // records that mode 6 was active then, so that mode 0 is sent once after mcuOn returns.
        this.pollTask = new Runnable() {
            public boolean cdChecked = false;

            @Override
            public void run() {
                // An sMcuOn value of 0 returns before the foreground check, so source state 3 is
                // not updated while it stays 0.
                if (DataMain.sMcuOn == 0) {
                    if (DataDvd.sPage == 6) {
                        this.cdChecked = true;
                    }
                    CmdDvd8700.applyMode2(CmdDvd8700.this);
                    return;
                }
                // Mode 0 goes out once on the first run with the MCU on, and only if page 6 was
                // seen while it was off.
                if (this.cdChecked) {
                    this.cdChecked = false;
                    CmdDvd8700.applyMode0(CmdDvd8700.this);
                }
                // Source state 3 follows the foreground package on every run while mcuOn is
                // nonzero: 3 in front, 0 otherwise.
                if ("com.valdetra.dvd".equals(MonitorTop.getInstance().getTopPackageName())) {
                    HandlerMain.setSourceState(3, 3);
                } else {
                    HandlerMain.setSourceState(3, 0);
                }
            }
        };
        this.statusPoller = new StatusPoller();
    }

    /**
     * These static forwarders let the anonymous runnable and the inner classes call the mode
     * senders through an explicit instance. Each one only delegates.
     */
    public static void applyMode0(CmdDvd8700 discController) {
        discController.sendModeNone();
    }

    public static void applyMode1(CmdDvd8700 discController) {
        discController.sendModeOne();
    }

    public static void applyMode2(CmdDvd8700 discController) {
        discController.sendModeTwo();
    }

    public static void applyMode3(CmdDvd8700 discController) {
        discController.sendModeThree();
    }

    // Fills the track list with numbered CD track names
    public final void loadTrackNames() {
        // Only disc state 1 with a positive track count fills the list.
        if (DataDvd.sDiscType != 1) {
            return;
        }
        // Despite its name, discStatus is the total track count read from DataDvd.sTotalTrack.
        int discStatus = DataDvd.sTotalTrack;
        if (discStatus <= 0) {
            return;
        }
        // The media type is set to 1 before the folder and file counts, on every call that gets
        // past both checks.
        HandlerDvd.listMediaType(1);
        // DataDvd.sAudioFolders[0] is written only when DataDvd.sAudioFolderCnt is not 1.
        if (DataDvd.sAudioFolderCnt != 1) {
            // A single folder entry spans every track. Its end index is the track count, for
            // example 12 on a 12-track disc.
            DataDvd.sAudioFolders[0] = "1.\\";
            DataDvd.AUDIO_FILE_ENDS[0] = discStatus;
            HandlerDvd.audioFolderCnt(1);
        }
        // Names are rebuilt only when the count changed, so DataDvd.sAudioFiles must hold at least
        // trackCount entries. For example, a count of 3 gives "CD Track 1 " through "CD Track 3 ".
        if (DataDvd.sAudioFileCnt != discStatus) {
            for (int i = 0; i < discStatus; i++) {
                DataDvd.sAudioFiles[i] = String.format("CD Track %d ", Integer.valueOf(i + 1));
            }
            // The count is published after the names are written, so a reader that goes by the
            // count finds the entries filled in.
            HandlerDvd.audioFileCnt(discStatus);
        }
    }

    /**
     * Called from the service callback after play-track, total-track and media-type events, and
     * after refreshTrackList when both run.
     */
    public static void refreshTitle(CmdDvd8700 discController) {
        discController.showTrackTitle();
    }

    public static void refreshTrackList(CmdDvd8700 discController) {
        discController.loadTrackNames();
    }

    /**
     * The four mode senders differ only in the value sent under code 0: none is 0, one is 1, two
     * is 2 and three is 3.
     */
    public final void sendModeNone() {
        DataDvd.PROXY.sendValue(0, 0);
    }

    public final void sendModeOne() {
        DataDvd.PROXY.sendValue(0, 1);
    }

    public final void sendModeThree() {
        DataDvd.PROXY.sendValue(0, 3);
    }

    public final void sendModeTwo() {
        DataDvd.PROXY.sendValue(0, 2);
    }

    /**
     * Only disc type 1 shows text, which is the same test loadTrackNames uses. For other types the
     * previous title stays.
     */
    public final void showTrackTitle() {
        // trackIndex is zero-based and shown one-based. For example, trackIndex 2 with trackCount
        // 10 shows "3/10 CD Track 3 ".
        if (DataDvd.sDiscType == 1) {
            HandlerDvd.trackTitle(String.format("%d/%d CD Track %d ", Integer.valueOf(DataDvd.sPlayTrack + 1), Integer.valueOf(DataDvd.sTotalTrack), Integer.valueOf(DataDvd.sPlayTrack + 1)));
        }
    }

    // Maps key codes received in raw packets to commands
    @Override
    public void cmdFromMcu(byte[] packet, int len, int index) {
        // len is used as the offset of a two-byte key. The caller must keep len + 1 inside packet,
        // and index is not read.
        switch (packet[len]) {
            // Type 2 key values: 34 seeks back (signal 8), 35 seeks forward (signal 9), 40 is
            // play/pause (signal 5), 92 is previous (signal 6) and 93 is next (signal 7). Other
            // values return with no effect.
            case 2:
                switch (packet[len + 1]) {
                    case 34:
                        fb();
                        return;
                    case 35:
                        ff();
                        return;
                    case 40:
                        playPause();
                        return;
                    case 91:
                        // Playback state 2 is set locally before mode 2 is sent, and the control
                        // is reset afterwards.
                        HandlerDvd.page(2);
                        sendModeTwo();
                        HandlerDvd.emptyDvdInfo();
                        return;
                    case 92:
                        prev();
                        return;
                    case 93:
                        next();
                        return;
                    default:
                        return;
                }
            case 80:
                // Under type 80, only key 5 has an effect: it sends mode 0.
                if (packet[len + 1] == 5) {
                    sendModeNone();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void cmdIn() {
        // The player is force-enabled before the service connection starts.
        HandlerDvd.dvdEnableForce(1);
        // The listener is added before connect so that it is already in place when the connection
        // reports.
        PsServiceManager.getInstance().addListener(this.callback);
        PsServiceManager.getInstance().connect(App.getInstance());
        // pollTask is added to NE_MCU_ON at slot 0 and statusPoller to NE_APP_ID at slot 1. The
        // second argument is the slot passed to addNotify.
        EventMain.NE_MCU_ON.addNotify(this.pollTask, 0);
        EventMain.NE_APP_ID.addNotify(this.statusPoller, 1);
        try {
            // The daemon package version becomes the menu language text as
            // "versionName-versionCode", for example "1.0-3". If the package is missing, this is
            // logged and the text stays unchanged.
            PackageInfo info = ObjApp.getPackageManager().getPackageInfo("com.example.discdaemondemoserver", 0);
            HandlerDvd.dvdVer(info.versionName + "-" + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Mirrors the foreground flag into source state 3, using the same values as pollTask.
        DataApp.stateMap.put("com.valdetra.dvd", new ITopListener() {
            @Override
            public void topChanged(boolean flag) {
                if (flag) {
                    HandlerMain.setSourceState(3, 3);
                } else {
                    HandlerMain.setSourceState(3, 0);
                }
            }
        });
    }

    @Override
    public void cmdOut() {
        // Undoes each registration made in onStart, using the same keys.
        PsServiceManager.getInstance().removeListener(this.callback);
        EventMain.NE_MCU_ON.removeNotify(this.pollTask);
        EventMain.NE_APP_ID.removeNotify(this.statusPoller);
        DataApp.stateMap.remove("com.valdetra.dvd");
    }

    @Override
    public void playPause() {
        // Play/pause is a bare signal. The signal methods below each send one fixed code with no
        // argument.
        DataDvd.PROXY.sendSignal(5);
    }

    @Override
    public void random(int channel) {
        // sendValue carries an argument: code 20 here, 1 in track() and 4 in playTime(), each with
        // the parameter passed unchanged.
        DataDvd.PROXY.sendValue(20, channel);
    }

    @Override
    public void track(int digit) {
        DataDvd.PROXY.sendValue(1, digit);
    }

    /**
     * Sent as MCU data, not through DataDvd.PROXY.
     */
    @Override
    public void eject() {
        // This is the only command that bypasses the proxy, so it does not depend on the service
        // connection being up.
        ToolkitDev.writeMcu(1, 1, 32);
    }

    @Override
    public void next() {
        DataDvd.PROXY.sendSignal(7);
    }

    @Override
    public void pause() {
        DataDvd.PROXY.sendSignal(11);
    }

    @Override
    public void fb() {
        DataDvd.PROXY.sendSignal(8);
    }

    @Override
    public void areaAb() {
        DataDvd.PROXY.sendSignal(18);
    }

    @Override
    public void angle() {
        DataDvd.PROXY.sendSignal(23);
    }

    @Override
    public void stop() {
        // Stop is signal 17, distinct from pause() (11) and playPause() (5).
        DataDvd.PROXY.sendSignal(17);
    }

    @Override
    public void ff() {
        DataDvd.PROXY.sendSignal(9);
    }

    @Override
    public void switch2Device(int mode) {
    }

    @Override
    public void title() {
        // Title is signal 15, and the menu key next to it is signal 14.
        DataDvd.PROXY.sendSignal(15);
    }

    @Override
    public void prev() {
        DataDvd.PROXY.sendSignal(6);
    }

    @Override
    public void touch(int hour, int minute) {
        // Hour and minute travel together as one value pair under code 3.
        DataDvd.PROXY.sendValuePair(3, hour, minute);
    }

    @Override
    public void subt() {
        DataDvd.PROXY.sendSignal(16);
    }

    @Override
    public void sound() {
        DataDvd.PROXY.sendSignal(13);
    }

    @Override
    public void repeat() {
        // Repeat is signal 19, next to area A-B at 18.
        DataDvd.PROXY.sendSignal(19);
    }

    @Override
    public void switch2Media(int speed) {
    }

    @Override
    public void setup() {
    }

    @Override
    public void zoom() {
        DataDvd.PROXY.sendSignal(12);
    }

    @Override
    public void menu() {
        DataDvd.PROXY.sendSignal(14);
    }

    @Override
    public void play() {
        DataDvd.PROXY.sendSignal(10);
    }

    @Override
    public void playTime(int volume) {
        // The argument goes out unchanged as the value for code 4.
        DataDvd.PROXY.sendValue(4, volume);
    }
}
