package app.dvd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.bluetooth.BtState;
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
 * Drives the player through DeviceCommands.moduleStub and the PsServiceManager connection. Eject
 * is the only key here that goes out as MCU data through ToolkitDev instead.
 */
public class DiscController extends DiscCommands {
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
                case 12:
                    if (hasIntArgs(ints, 1)) {
                        DvdControl.setElapsedTime(ints[0]);
                        break;
                    }
                    break;
                case 13:
                    if (hasIntArgs(ints, 1)) {
                        DvdControl.setTotalTime(ints[0]);
                        break;
                    }
                    break;
                case 14:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        DvdControl.setTitleNumber(ints[0]);
                        // The display text is rebuilt after every title-number update.
                        DiscController.refreshTitle(DiscController.this);
                        break;
                    }
                    break;
                case 15:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        DvdControl.setTitleCount(ints[0]);
                        // The track list is rebuilt before the title text, here and for code 17.
                        DiscController.refreshTrackList(DiscController.this);
                        DiscController.refreshTitle(DiscController.this);
                        break;
                    }
                    break;
                default:
                    switch (code) {
                        case 17:
                            if (hasIntArgs(ints, 1)) {
                                DvdControl.setRepeatMode(ints[0]);
                                DiscController.refreshTrackList(DiscController.this);
                                DiscController.refreshTitle(DiscController.this);
                                break;
                            }
                            break;
                        case 20:
                            if (hasIntArgs(ints, 1)) {
                                if (ints[0] == 1 && DeviceCommands.currentMode != 2) {
                                    DvdControl.setPlaybackState(ints[0]);
                                    break;
                                } else {
                                    DvdControl.setPlaybackState(ints[0]);
                                    break;
                                }
                            }
                            break;
                        case 31:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                DvdControl.setZoomLevel(ints[0]);
                                break;
                            }
                            break;
                        case 32:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                DvdControl.setOutputFormat(ints[0]);
                                break;
                            }
                            break;
                        case 33:
                            // Passes the whole array on without a length check, so ints may be
                            // null here.
                            DvdControl.sendEvent(33, ints);
                            break;
                        case 35:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                DvdControl.setRegion(ints[0]);
                                break;
                            }
                            break;
                        case 36:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                DvdControl.setDiscFlag(ints[0]);
                                break;
                            }
                            break;
                        case 38:
                            if (ToolkitMisc.intsOk(ints, 1)) {
                                DvdControl.setAngleMode(ints[0]);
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
                DeviceCommands.moduleStub.setRemote(remote.getRemoteModule(3));
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 12, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 13, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 17, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 20, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 33, 0);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 14, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 15, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 32, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 35, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 31, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 36, 1);
                DeviceCommands.moduleStub.registerCallbackWithMask(this, 38, 1);
                // On connect, mode 0 is sent only when the current app id is already 4.
                if (DataMain.sAppId == 4) {
                    DiscController.applyMode0(DiscController.this);
                }
                // Value 21 tells the service whether the player package is in the foreground at
                // connect time: 1 if it is, 0 if not.
                if ("com.valdetra.dvd".equals(MonitorTop.getInstance().getTopPackageName())) {
                    DeviceCommands.moduleStub.sendValue(21, 1);
                } else {
                    DeviceCommands.moduleStub.sendValue(21, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected() {
            // If the shared service is gone, only the remote is cleared. Otherwise
            // registerCallback is called for the same twelve codes before the remote is cleared.
            if (PsServiceManager.getShared().getService() == null) {
                DeviceCommands.moduleStub.setRemote(null);
                return;
            }
            DeviceCommands.moduleStub.registerCallback(this, 12);
            DeviceCommands.moduleStub.registerCallback(this, 13);
            DeviceCommands.moduleStub.registerCallback(this, 17);
            DeviceCommands.moduleStub.registerCallback(this, 20);
            DeviceCommands.moduleStub.registerCallback(this, 33);
            DeviceCommands.moduleStub.registerCallback(this, 14);
            DeviceCommands.moduleStub.registerCallback(this, 15);
            DeviceCommands.moduleStub.registerCallback(this, 32);
            DeviceCommands.moduleStub.registerCallback(this, 35);
            DeviceCommands.moduleStub.registerCallback(this, 31);
            DeviceCommands.moduleStub.registerCallback(this, 36);
            DeviceCommands.moduleStub.registerCallback(this, 38);
            DeviceCommands.moduleStub.setRemote(null);
        }
    }

    /**
     * Runs from channelA at slot 1. Each flag is set in one branch and cleared in another, so each
     * action fires once per cycle.
     */
    public class StatusPoller implements Runnable {
        public boolean checkInProgress;

        // Re-sends the playback state one second after mode 1 was applied
        public class DelayedStatusCheck implements Runnable {
            @Override
            public void run() {
                if (DataMain.sAppId != 4 && !StatusPoller.this.pendingTrackCheck) {
                    DvdControl.sendEvent(20, 1);
                }
            }
        }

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
                    DiscController.this.sendTitleKey();
                    return;
                }
                // Mode 2 is reported as playback state 1; other modes are forwarded unchanged.
                if (DeviceCommands.currentMode == 2) {
                    DvdControl.sendEvent(20, 1);
                    return;
                } else {
                    DvdControl.sendEvent(20, DeviceCommands.currentMode);
                    return;
                }
            }
            if (DeviceCommands.currentMode == 6) {
                return;
            }
            // During an active call nothing is sent unless bootState is 4. In that case the menu
            // key and mode 3 go out, and a title key is queued.
            if (BtState.callActive != 0) {
                if (DataMain.sAppIdPre == 4) {
                    this.pendingTrackCheck = true;
                    DiscController.this.sendMenuKey();
                    DiscController.applyMode3(DiscController.this);
                    return;
                }
                return;
            }
            // Mode 1 and the delayed check are issued once, then held off until the id reaches 4.
            // If it never reaches 4, they are not retried.
            if (!this.checkInProgress) {
                this.checkInProgress = true;
                DiscController.applyMode1(DiscController.this);
                HandlerNotRemove.getInstance().postDelayed(new DelayedStatusCheck(), 1000L);
            }
        }
    }

    public svc.bridge.ServiceCallback callback;
    public Runnable pollTask;
    public Runnable statusPoller;

    public DiscController() {
        this.callback = new ServiceCallback();
        // Runs from channelC at slot 0. While mcuOn is 0, mode 2 is sent on every run. cdChecked
        // records that mode 6 was active then, so that mode 0 is sent once after mcuOn returns.
        this.pollTask = new Runnable() {
            public boolean cdChecked = false;

            @Override
            public void run() {
                if (DataMain.sMcuOn == 0) {
                    if (DeviceCommands.currentMode == 6) {
                        this.cdChecked = true;
                    }
                    DiscController.applyMode2(DiscController.this);
                    return;
                }
                if (this.cdChecked) {
                    this.cdChecked = false;
                    DiscController.applyMode0(DiscController.this);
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

    public static void applyMode0(DiscController discController) {
        discController.sendModeNone();
    }

    public static void applyMode1(DiscController discController) {
        discController.sendModeOne();
    }

    public static void applyMode2(DiscController discController) {
        discController.sendModeTwo();
    }

    public static void applyMode3(DiscController discController) {
        discController.sendModeThree();
    }

    // Fills the track list with numbered CD track names
    public final void loadTrackNames() {
        // Only disc state 1 with a positive track count fills the list.
        if (DeviceCommands.discState != 1) {
            return;
        }
        int discStatus = DeviceCommands.trackCount;
        if (discStatus <= 0) {
            return;
        }
        DvdControl.setChapterIndex(1);
        // labelList[0] is written only when trackListState is not 1.
        if (DeviceCommands.trackListState != 1) {
            DeviceCommands.labelList[0] = "1.\\";
            DeviceCommands.trackCountList[0] = discStatus;
            DvdControl.setSubpictureTrack(1);
        }
        // Names are rebuilt only when the count changed, so trackNames must hold at least
        // trackCount entries. For example, a count of 3 gives "CD Track 1 " through "CD Track 3 ".
        if (DeviceCommands.trackListCount != discStatus) {
            for (int i = 0; i < discStatus; i++) {
                DeviceCommands.trackNames[i] = String.format("CD Track %d ", Integer.valueOf(i + 1));
            }
            DvdControl.setAudioTrack(discStatus);
        }
    }

    public static void refreshTitle(DiscController discController) {
        discController.showTrackTitle();
    }

    public static void refreshTrackList(DiscController discController) {
        discController.loadTrackNames();
    }

    public final void sendModeNone() {
        DeviceCommands.moduleStub.sendValue(0, 0);
    }

    public final void sendModeOne() {
        DeviceCommands.moduleStub.sendValue(0, 1);
    }

    public final void sendModeThree() {
        DeviceCommands.moduleStub.sendValue(0, 3);
    }

    public final void sendModeTwo() {
        DeviceCommands.moduleStub.sendValue(0, 2);
    }

    public final void showTrackTitle() {
        // trackIndex is zero-based and shown one-based. For example, trackIndex 2 with trackCount
        // 10 shows "3/10 CD Track 3 ".
        if (DeviceCommands.discState == 1) {
            DvdControl.setDisplayText(String.format("%d/%d CD Track %d ", Integer.valueOf(DeviceCommands.trackIndex + 1), Integer.valueOf(DeviceCommands.trackCount), Integer.valueOf(DeviceCommands.trackIndex + 1)));
        }
    }

    // Maps key codes received in raw packets to commands
    @Override
    public void handleRawPacket(byte[] packet, int len, int index) {
        // len is used as the offset of a two-byte key. The caller must keep len + 1 inside packet,
        // and index is not read.
        switch (packet[len]) {
            case 2:
                switch (packet[len + 1]) {
                    case 34:
                        sendNextKey();
                        return;
                    case 35:
                        sendPrevKey();
                        return;
                    case 40:
                        sendAngleKey();
                        return;
                    case 91:
                        // Playback state 2 is set locally before mode 2 is sent, and the control
                        // is reset afterwards.
                        DvdControl.setPlaybackState(2);
                        sendModeTwo();
                        DvdControl.reset();
                        return;
                    case 92:
                        sendRewindKey();
                        return;
                    case 93:
                        sendFastForwardKey();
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
    public void onStart() {
        DvdControl.setForcedMode(1);
        // The listener is added before connect so that it is already in place when the connection
        // reports.
        PsServiceManager.getShared().addListener(this.callback);
        PsServiceManager.getShared().connect(App.getInstance());
        EventMain.NE_MCU_ON.addNotify(this.pollTask, 0);
        EventMain.NE_APP_ID.addNotify(this.statusPoller, 1);
        try {
            // The daemon package version becomes the menu language text as
            // "versionName-versionCode", for example "1.0-3". If the package is missing, this is
            // logged and the text stays unchanged.
            PackageInfo info = ObjApp.getPackageManager().getPackageInfo("com.example.discdaemondemoserver", 0);
            DvdControl.setMenuLanguage(info.versionName + "-" + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Mirrors the foreground flag into source state 3, using the same values as pollTask.
        DataApp.stateMap.addListener("com.valdetra.dvd", new ITopListener() {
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
    public void onStop() {
        // Undoes each registration made in onStart, using the same keys.
        PsServiceManager.getShared().removeListener(this.callback);
        EventMain.NE_MCU_ON.removeNotify(this.pollTask);
        EventMain.NE_APP_ID.removeNotify(this.statusPoller);
        DataApp.stateMap.removeListener("com.valdetra.dvd");
    }

    @Override
    public void sendAngleKey() {
        DeviceCommands.moduleStub.sendSignal(5);
    }

    @Override
    public void sendAudioChannel(int channel) {
        DeviceCommands.moduleStub.sendValue(20, channel);
    }

    @Override
    public void sendDigitKey(int digit) {
        DeviceCommands.moduleStub.sendValue(1, digit);
    }

    /**
     * Sent as MCU data, not through moduleStub.
     */
    @Override
    public void sendEjectKey() {
        ToolkitDev.writeMcu(1, 1, 32);
    }

    @Override
    public void sendFastForwardKey() {
        DeviceCommands.moduleStub.sendSignal(7);
    }

    @Override
    public void sendMenuKey() {
        DeviceCommands.moduleStub.sendSignal(11);
    }

    @Override
    public void sendNextKey() {
        DeviceCommands.moduleStub.sendSignal(8);
    }

    @Override
    public void sendPauseKey() {
        DeviceCommands.moduleStub.sendSignal(18);
    }

    @Override
    public void sendPlayKey() {
        DeviceCommands.moduleStub.sendSignal(23);
    }

    @Override
    public void sendPowerKey() {
        DeviceCommands.moduleStub.sendSignal(17);
    }

    @Override
    public void sendPrevKey() {
        DeviceCommands.moduleStub.sendSignal(9);
    }

    @Override
    public void sendRepeatMode(int mode) {
    }

    @Override
    public void sendRepeatToggle() {
        DeviceCommands.moduleStub.sendSignal(15);
    }

    @Override
    public void sendRewindKey() {
        DeviceCommands.moduleStub.sendSignal(6);
    }

    @Override
    public void sendSeekPosition(int hour, int minute) {
        // Hour and minute travel together as one value pair under code 3.
        DeviceCommands.moduleStub.sendValuePair(3, hour, minute);
    }

    @Override
    public void sendSelectKey() {
        DeviceCommands.moduleStub.sendSignal(16);
    }

    @Override
    public void sendSetupKey() {
        DeviceCommands.moduleStub.sendSignal(13);
    }

    @Override
    public void sendSlowKey() {
        DeviceCommands.moduleStub.sendSignal(19);
    }

    @Override
    public void sendSpeed(int speed) {
    }

    @Override
    public void sendStep() {
    }

    @Override
    public void sendStopKey() {
        DeviceCommands.moduleStub.sendSignal(12);
    }

    @Override
    public void sendSubtitleKey() {
        DeviceCommands.moduleStub.sendSignal(14);
    }

    @Override
    public void sendTitleKey() {
        DeviceCommands.moduleStub.sendSignal(10);
    }

    @Override
    public void sendVolume(int volume) {
        DeviceCommands.moduleStub.sendValue(4, volume);
    }
}
