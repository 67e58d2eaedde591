/*
 * Extends Ch7026Chip to choose video decoder register tables, map decoder chips to DeviceManager
 * channels and, when HandlerChip.isReverseCarplay() holds, run a set of pollers and listeners for
 * that mode. The constructor installs the two TP2850 tables on V2850 and, in that mode, locks UI
 * and sound settings and registers screen, phone and package-audio listeners. The screen-state
 * task starts the link-status and focus pollers on extraHandler once the screen is on and the boot
 * animation is over. updateAudioFixListeners attaches audioFixTask to phone, navigation and media
 * events only while the link status reads 1, and audioFixTask reports changes as text commands to
 * a FIFO. Video format changes reach either onDeviceFlust per device, when DeviceManager is
 * enabled, or chipCallback on NE_VIDEO_FORMAT otherwise.
 */
package app.control2;

import chip.HandlerChip;
import android.media.AudioSystem;
import android.util.Log;

import module.bt.DataBt;
import module.bt.EventBt;
import app.bluetooth.BtState;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import util.log.FileUtils;
import module.video.V2850;
import module.video.DataVideo;
import module.video.VideoBase;
import store.HandlerStore;
import bsp.EventBsp;
import module.sound.ModuleSound;
import module.canbus.ModuleCanbusProxy;
import chip.DataChip;
import module.main.EventMain;
import module.main.DataMain;
import module.main.ModuleMain;
import app.sound.EqChannels;
import module.sound.DataSound;
import module.sound.EventSound;
import util.INotify;
import util.Utils;
import module.video2.Chip2850;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * DeviceManager calls back into getVideoConfig and onVideoChipsInited through the
 * VideoChipParamConfig interface, because configVideoChip passes this object to initVideoChips.
 */
public class CarplayChipHandler extends Ch7026Chip implements DeviceManager.VideoChipParamConfig {

    /**
     * Starts at -1 until linkStatusPoller first reads the property, then holds the last reading.
     * The value 1 selects the first LED pattern set and is one of the three conditions in
     * updateAudioFixListeners.
     */
    public int reverseCarplayState = -1;
    /**
     * Starts true until focusPoller reads the property. Each flip fires EqChannels.timerV, which
     * re-runs audioFixTask while it is registered.
     */
    public boolean videoFocused = true;
    /**
     * Keyed by package name with any ":suffix" stripped, and the value stored is always "play". A
     * package is removed on any other status, so a non-empty map means at least one player last
     * reported play. audioFixTask treats a non-empty map as media on.
     */
    public HashMap<String, String> activeMediaPlayers = new HashMap<>();
    /**
     * Set by the reverse CarPlay setup below; no file of the tree reads them.
     */
    public static boolean reverseCarplay;
    public static int carplayOutput;

    // No file of the tree holds these four; written from their callers.
    public static void setCameraSignal(boolean active) {
    }

    public static void setScreenPower(int on) {
    }

    public static void setVideoPower(int on) {
    }

    public static void setAudioPower(int on) {
    }
    /**
     * Re-posts itself every 1000 ms while extraHandler is non-null, but acts only when the reading
     * changes. Calling removeCallbacks before postDelayed keeps a single pending copy even when
     * screenStateTask also schedules it.
     */
    public final Runnable linkStatusPoller = new Runnable() {
        // Starts at -1, so the first reading other than -1 is handled as a change.
        public int lastStatus = -1;

        @Override
        public void run() {
            int status = Utils.getPropForInt("zj.zsender.link.status", -1);
            if (lastStatus != status) {
                lastStatus = status;
                reverseCarplayState = status;
                Log.e("Qin", "------------->>> 000 reverseCarplayState : " + reverseCarplayState);
                // Any status other than 1, including -1, selects the second pattern set.
                // screenStateTask chooses between the same two sets, so both places must change
                // together.
                if (reverseCarplayState != 1) {
                    applyLedPatterns(CarplayChipHandler.this, " ", "0    100   0 200      0     100   0 1000", " ");
                } else {
                    applyLedPatterns(CarplayChipHandler.this, "0 5000  0 0        0     5000  0 0", "0    5300  0 0        0     5300  0 0", "0    5600  0 0        0     5600  0 0");
                }
                ModuleMain.getInstance().updateReverseCarplayState(lastStatus);
                // Runs on every change to a value other than 1, including the first reading after
                // start-up. The app id is reset to 0 and background apps are killed, but only when
                // an app id is set.
                if (lastStatus != 1 && DataMain.sAppId != 0) {
                    DataMain.sCmd.appId(0);
                    ToolkitApp.killBackgroundAppsNow();
                }
                // Must run after reverseCarplayState is updated, because updateAudioFixListeners
                // reads that field to decide whether to attach or detach audioFixTask.
                CarplayChipHandler.this.updateAudioFixListeners();
            }
            // The poller reschedules itself even when nothing changed. It stops only when
            // screenStateTask removes it or when extraHandler is null.
            if (CarplayChipHandler.this.extraHandler != null) {
                CarplayChipHandler.this.extraHandler.removeCallbacks(this);
                CarplayChipHandler.this.extraHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Polls every 300 ms. Focus is true only when the property reads exactly 1, so a missing value
     * or any other value counts as unfocused.
     */
    public final Runnable focusPoller = new Runnable() {
        @Override
        public void run() {
            boolean focus = Utils.getPropForInt("zj.zsender.focus.video", -1) == 1;
            if (CarplayChipHandler.this.videoFocused != focus) {
                CarplayChipHandler.this.videoFocused = focus;
                EqChannels.timerV.onNotify();
            }
            if (CarplayChipHandler.this.extraHandler != null) {
                CarplayChipHandler.this.extraHandler.removeCallbacks(this);
                CarplayChipHandler.this.extraHandler.postDelayed(this, 300);
            }
        }
    };
    /**
     * Works on edges: each command is sent only when its derived boolean flips. With the initial
     * values (media off, both navigation flags on, call off), a first run with both navigation
     * flags at 0 sends "navi off", and a first run with a tracked player sends "media on".
     */
    public final Runnable audioFixTask = new Runnable() {
        public int lastState = 0;
        public FileWriter writer = null;
        public final String FIFO_PATH = "/dev/zsender-fifo";
        public boolean mediaOn = false;
        public boolean queueOn = true;
        public boolean tempTrackOn = true;
        public boolean callOn = false;
        public int retries = 0;

        // Synchronized on the same Runnable instance as run(), so a write started from run() and
        // one from any other caller cannot interleave.
        public final synchronized void sendCommand(String command) {
            write2Fifo(command);
        }

        // Opens the FIFO anew on every call and closes it after one write. A failed write or flush
        // calls this method again, at most three times in a row, and the retries hold the
        // sendCommand lock meanwhile.
        public final void write2Fifo(String value) {
            Log.e("Qin", "------------->>>fix audio writeValue: " + value);
            File pipe = new File(FIFO_PATH);
            // Cleared before opening, so a failed open never reuses the writer closed by the
            // previous call.
            writer = null;
            // When the FIFO path does not exist, writer stays null and the failure is only logged.
            // The retry below is inside the else branch, so a missing FIFO is never retried.
            if (pipe.exists())
                try {
                    writer = new FileWriter(pipe);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            boolean success = false;
            if (writer == null)
                Log.e("Qin", "------------->>>fix audio writeValueToFile open: " + FIFO_PATH + " send " + value + " error!!");
            else {
                try {
                    writer.write(value);
                    writer.flush();
                    success = true;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    Log.e("Qin", "------------->>>fix audio writeValueToFile: " + value + " error!!  " + e3.getClass().getName());
                } finally {
                    if (writer != null)
                        try {
                            writer.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                }
                if (!success) {
                    Log.e("Qin", "------------->>>fix audio writeValueToFile: " + value + " error!!");
                    // retry after a short pause, at most three times
                    if (retries++ < 3) {
                        Utils.sleep(2);
                        write2Fifo(value);
                    }
                    retries = 0;
                    return;
                }
                Log.e("Qin", "------------->>> fix audio writeValueToFile: " + value + " success!!");
            }
        }

        @Override
        public void finalize() throws Throwable {
            if (writer != null) {
                writer.close();
            }
            super.finalize();
        }

        @Override
        public synchronized void run() {
            boolean isCalling = DataBt.sPhoneWork == 1;
            boolean tempNaviOn = DataSound.sVoiceOn == 1;
            boolean queueNaviOn = DataSound.sNaviSoundOn == 1;
            boolean naviChanged = false;


            // Removed before the map is counted, so this path never makes media count as on.
            CarplayChipHandler.this.activeMediaPlayers.remove(ObjApp.platformSysPath() + "/bin/blink");
            if (isCalling != callOn) {
                callOn = isCalling;
                sendCommand(callOn ? "phone call on" : "phone call off");
            }


            // Media is on when any tracked player is playing, or when Bluetooth audio plays
            // (sBtAvPlayState == 1) while the app id is 3. For example, an empty map with
            // sBtAvPlayState 1 and sAppId 0 gives off.
            boolean mediaOnNow = CarplayChipHandler.this.activeMediaPlayers.size() > 0 || (DataBt.sBtAvPlayState == 1 && DataMain.sAppId == 3);

            if (tempNaviOn != this.tempTrackOn) {
                this.tempTrackOn = tempNaviOn;
                naviChanged = true;
            }
            if (queueNaviOn != this.queueOn) {
                this.queueOn = queueNaviOn;
                naviChanged = true;
            }
            // One command covers both navigation flags, so a change in either resends the combined
            // state. For example, with both on, voice dropping to 0 sets tempTrackOn false, but
            // the command is still "navi on" because queueOn is true.
            if (naviChanged) {
                sendCommand(this.tempTrackOn || this.queueOn ? "navi on" : "navi off");
            }


            if (mediaOnNow != this.mediaOn) {
                this.mediaOn = mediaOnNow;
                sendCommand(this.mediaOn ? "media on" : "media off");
            }
        }
    };
    /**
     * These are 12-entry tables passed unchanged to flushParams and chosen by the format code in
     * onDeviceFlust and chipCallback. The two DEFAULT tables hold the same values, as do the two
     * HIGH tables.
     */
    public int[] DEFAULT_PARAMS = {64, 8, 0, 68, 37, 8, 38, 1, 39, 12, 64, 0};
    public int[] DEFAULT_PARAMS_ALT = {64, 8, 0, 68, 37, 8, 38, 1, 39, 12, 64, 0};
    public int[] HIGH_PARAMS = {64, 8, 0, 68, 37, 17, 38, 4, 39, 26, 64, 0};
    public int[] HIGH_PARAMS_ALT = {64, 8, 0, 68, 37, 17, 38, 4, 39, 26, 64, 0};
    /**
     * Registered for each type-8 chip in onVideoChipsInited. Codes 0 and 1 map to DEFAULT_PARAMS,
     * 2 and 3 to HIGH_PARAMS, and 6 and 7 to HIGH_PARAMS_ALT. Any other code, such as 4 or 5,
     * leaves params null and flushes nothing.
     */
    public ImageDevice2.IVideoParamLisenter onDeviceFlust = new ImageDevice2.IVideoParamLisenter() {
        @Override
        public void onFlush(ImageDevice2 device, int ntcsPal) {
            int[] params = null;
            Log.e("Chip2850", "flushParams =============>> lisenter onFlush ntcsPal : " + ntcsPal + " dev : " + device);
            switch (ntcsPal) {
                case 0:
                case 1:
                    params = DEFAULT_PARAMS;
                    break;
                case 2:
                case 3:
                    params = HIGH_PARAMS;
                    break;
                case 6:
                case 7:
                    params = HIGH_PARAMS_ALT;
                    break;
            }
            Log.e("Chip2850", "00000 flushParams =============>> lisenter onFlush ntcsPal : " + ntcsPal + " dev : " + device);
            if (params != null) {
                device.flushParams(params);
            }
        }
    };
    /**
     * Registered on NE_VIDEO_FORMAT only when DeviceManager is not enabled. Unlike onDeviceFlust,
     * it maps codes 2 and 3 to DEFAULT_PARAMS_ALT. A null payload is ignored, and a non-Integer
     * payload throws ClassCastException, which the empty catch swallows.
     */
    public final INotify chipCallback = new INotify() {
        @Override
        public void onNotify(Object obj) {
            if (obj == null) {
                return;
            }
            try {
                int[] params = null;
                int ntcsPal = ((Integer) obj).intValue();
                switch (ntcsPal) {
                    case 0:
                    case 1:
                        params = DEFAULT_PARAMS;
                        break;
                    case 2:
                    case 3:
                        params = DEFAULT_PARAMS_ALT;
                        break;
                    case 6:
                    case 7:
                        params = HIGH_PARAMS_ALT;
                        break;
                }
                VideoBase c = DataVideo.sVideo;
                // A flush happens only when the current DataVideo.sVideo is a V2850 and the code
                // matched a case.
                if (params != null && (c instanceof V2850)) {
                    ((V2850) c).flushParams(params);
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Registered in start() and removed in stop(). On each phone-state event it queries pairing,
     * but only when sPhoneState is 2.
     */
    public final Runnable sourceRefresher = new Runnable() {
        @Override
        public void run() {
            if (DataBt.sPhoneState == 2)
                DataBt.sCmd.queryPair();
        }
    };
    /**
     * Installed as the NTSC CVBS table on V2850 by the constructor, and on Chip2850 by
     * configVideoChip when a TP2850 is indexed. The consumers read it as a flat int list.
     */
    public int[] tp2850TableA = {64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36,
            10, 72, 11, 192, 12, 19, 13, 80, 14, 0, 15, 0, 16, 248, 17, 80, 18, 96, 19, 0, 20,
            0, 21, 19, 22, 93, 23, 188, 24, 18, 25, 240, 26, 7,
            27, 0, 28, 9, 29, 56, 30, 128, 31, 128, 32, 64, 33, 132, 34, 54, 35, 60, 36, 4,
            37, 255, 38, 5, 39, 45, 40, 2, 41, 72, 42, 48, 43, 112, 44, 58, 45, 104, 46, 87,
            47, 0, 48, 98, 49, 187, 50, 150, 51, 192, 52, 0, 53, 101, 54, 220, 55, 0, 56,
            0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66,
            0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78,
            0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206,
            0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0,

            64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 36, 20, 87, 21, 12, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 66, 16, 8, 64, 0
    };
    /**
     * Installed in the same two places as tp2850TableA, but as the PAL table. It differs from
     * tp2850TableA in only a few entries.
     */
    public int[] tp2850TableB = {64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36,
            10, 72, 11, 192, 12, 19, 13, 81, 14, 0, 15, 0, 16, 248, 17, 80, 18, 96, 19, 0, 20,
            0, 21, 19, 22, 118, 23, 188, 24, 23, 25, 32, 26, 23,
            27, 0, 28, 9, 29, 72, 30, 128, 31, 128, 32, 72, 33, 132, 34, 55, 35, 63, 36, 4,
            37, 255, 38, 5, 39, 45, 40, 2, 41, 72, 42, 48, 43, 112, 44, 42, 45, 100, 46, 86,
            47, 0, 48, 122, 49, 74, 50, 77, 51, 240, 52, 0, 53, 101, 54, 220, 55, 0, 56,
            0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66,
            0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78,
            0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206,
            0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0,
            64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 36, 20, 87, 21, 12, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 66, 16, 8, 64, 0
    };

    /**
     * The tables are assigned before anything else. extraMode is cleared, and the matching
     * persistent property set to 0, when HandlerChip.has360() is false. The reverse-mode setup and
     * the special-MCU setup are exclusive because of the else-if.
     */
    public CarplayChipHandler() {
        V2850.cvbsNtscParams = tp2850TableA;
        V2850.cvbsPalParams = tp2850TableB;
        if (extraMode && !HandlerChip.has360()) {
            extraMode = false;
            Utils.writeSystemProperties("persist.syu.camera360", "0");
            Log.e("Qin", "-----------------------360 0201");
        }
        Log.e("Qin", "-----------------------finally isCamera360: " + extraMode + " HandlerChip.isReverseCarplay() : " + HandlerChip.isReverseCarplay());
        configured = true;
        // The turn-options listener is registered only when extraMode is off after the check
        // above.
        if (!extraMode) {
            ModuleMain.getInstance().turnOptionsChanged.addNotify(new Runnable() {
                // Starts false, so the first inactive reading calls nothing and the first active
                // reading calls setCameraSignal(true).
                public boolean lastActive = false;

                @Override
                public void run() {
                    // For example, statusBits 0x1000 counts as active only when cameraBitMode is
                    // 1, 0x2000 only when it is not, and 0x3000 in both cases.
                    int statusBits = ModuleMain.getInstance().getTurnOptions();
                    // the platform mode selects which status bit carries the signal
                    boolean active = DataChip.cameraBitMode == 1 ? (statusBits & 0x1000) != 0 : (statusBits & 0x2000) != 0;
                    if (lastActive != active) {
                        lastActive = active;
                        setCameraSignal(active);
                    }
                }
            }, 1);
        }
        if (HandlerChip.isReverseCarplay()) {
            Log.e("Qin", "-----------------------init Reverse  Carplay ");
            // These settings are forced once in the constructor, and nothing in this class
            // restores them.
            DataBt.connectMode = 2;
            reverseCarplay = true;
            DataMain.localUiEnabled = false;
            DataMain.lockNavBar = 1;
            DataMain.lockVolumeBar = 1;
            DataMain.lockLauncher = 1;
            DataSound.sBackCarMuteType = 1;
            DataSound.sDefVolBootEnableType = 1;
            DataSound.sDefVolBootType = 1;
            DataSound.sVolSrcFrom = 1;
            DataSound.sMuteSrcFrom = 1;
            DataSound.sGpsMixEnableType = 1;
            DataSound.sBeepEnableType = 1;
            DataSound.sLoudEnableType = 1;
            DataSound.sAmpEnableType = 1;
            DataMain.lockStatusBar = 1;
            DataMain.lockRecents = 1;
            DataMain.lockSettings = 1;
            carplayOutput = 1;
            modelSuffix = "";
            // Checks whether stream 3, the music stream, is active now (a look-back window of 0
            // ms). It then posts the result through NE_PACKAGE_AUDIO under the pseudo package
            // "mediaOn", so the music stream is tracked in activeMediaPlayers like an app.
            Runnable mediaStateReporter = new Runnable() {
                @Override
                public void run() {
                    boolean streamActive = AudioSystem.isStreamActive(3, 0);
                    EventSound.NE_PACKAGE_AUDIO.onNotify(new String[]{"mediaOn", streamActive ? "play" : "stop"});
                }
            };
            // Registered on both the boot-animation and screen-on events. It starts the link
            // poller after 500 ms and the focus poller after 300 ms only when both flags are 1,
            // and cancels both pollers otherwise. reverseCarplayState keeps its last value while
            // the pollers are stopped.
            Runnable screenStateTask = new Runnable() {
                @Override
                public void run() {
                    Log.e("Qin", "==================>> DataMain.sScreenOn: " + DataMain.sScreenOn + "  DataApp.sBootAnimOver: " + DataApp.sBootAnimOver);
                    if (DataMain.sScreenOn == 1 && DataApp.sBootAnimOver == 1) {
                        setScreenPower(1);
                        setVideoPower(1);
                        setAudioPower(1);
                        Log.e("Qin", "------------->>> 000 reverseCarplayState : " + reverseCarplayState);
                        if (reverseCarplayState == 1) {
                            applyLedPatterns(CarplayChipHandler.this, "0 5000  0 0        0     5000  0 0", "0    5300  0 0        0     5300  0 0", "0    5600  0 0        0     5600  0 0");
                        } else {
                            applyLedPatterns(CarplayChipHandler.this, " ", "0    100   0 200      0     100   0 1000", " ");
                        }
                        // removeCallbacks comes first so that repeated screen-on events never
                        // stack duplicate pollers.
                        if (CarplayChipHandler.this.extraHandler != null) {
                            CarplayChipHandler.this.extraHandler.removeCallbacks(linkStatusPoller);
                            CarplayChipHandler.this.extraHandler.postDelayed(linkStatusPoller, 500);
                            CarplayChipHandler.this.extraHandler.removeCallbacks(focusPoller);
                            CarplayChipHandler.this.extraHandler.postDelayed(focusPoller, 300);
                        }
                    } else {
                        if (CarplayChipHandler.this.extraHandler != null) {
                            CarplayChipHandler.this.extraHandler.removeCallbacks(linkStatusPoller);
                            CarplayChipHandler.this.extraHandler.removeCallbacks(focusPoller);
                        }
                    }
                    // Re-evaluated on every screen or boot event, so turning the screen off also
                    // detaches audioFixTask.
                    CarplayChipHandler.this.updateAudioFixListeners();
                }
            };
            EventMain.bootAnimNotifier.addNotify(screenStateTask, 0);
            EventMain.NE_SCREEN_ON.addNotify(screenStateTask, 1);
            // An audio-focus change fires timerV, which re-runs audioFixTask while it is
            // registered.
            EventBsp.NE_AUDIO_FOCUS_APP.addNotify(new INotify() {
                @Override
                public void onNotify(Object obj) {
                    EqChannels.timerV.onNotify();
                }
            });
            EventBt.NE_PHONE_STATE.addNotify(new Runnable() {
                @Override
                public void run() {
                    // Phone states 3 and 4 map to 1, state 5 maps to 2, and every other state maps
                    // to 3. The result is written as a decimal string, so state 5 writes "2".
                    int phoneState = DataBt.sPhoneState;
                    int state = 3;
                    if (phoneState == 3 || phoneState == 4) {
                        state = 1;
                    } else if (phoneState == 5) {
                        state = 2;
                    }
                    Utils.writeSystemProperties("zj.zsender.phone.state", "" + state);
                }
            }, 1);
            EventSound.NE_PACKAGE_AUDIO.addNotify(new INotify() {
                @Override
                public void onNotify(Object obj) {
                    // The size is taken before the update so that the check at the end can detect
                    // the map crossing between empty and non-empty.
                    int size = activeMediaPlayers.size();
                    try {
                        String[] values = (String[]) obj;
                        // The payload needs an entry at index 1 (as checked by Utils.checkIndex),
                        // and both entries must be non-null. Only the part before the first ':' is
                        // kept, so "a:b" is stored as "a".
                        if (Utils.checkIndex(values, 1) && values[0] != null && values[1] != null) {
                            Log.e("Qin", "------------->>>fix audio play status:  " + Arrays.toString(values));
                            String pkg = values[0];
                            if (pkg.contains(":")) {
                                pkg = pkg.split(":")[0];
                            }
                            // Navigation apps and ignored packages return here, so they never
                            // enter the map and never count as media.
                            if (ToolkitApp.isNaviApp(DataApp.APP_PROPERTY.get(pkg), pkg) || ModuleSound.getInstance().isIgnored(pkg)) {
                                return;
                            }
                            if ("play".equals(values[1])) {
                                activeMediaPlayers.put(pkg, values[1]);
                            } else {
                                activeMediaPlayers.remove(pkg);
                            }
                            // Each report cancels the pending stream check. Reports other than the
                            // reporter's own "mediaOn" schedule a new check 300 ms later, so a
                            // burst of reports leads to one check, and the reporter cannot trigger
                            // itself.
                            CarplayChipHandler.this.extraHandler.removeCallbacks(mediaStateReporter);
                            if (!"mediaOn".equals(pkg)) {
                                CarplayChipHandler.this.extraHandler.postDelayed(mediaStateReporter, 300);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Fires only when the map crosses between empty and non-empty. Going from 2 to
                    // 1 fires nothing, while going from 1 to 0 fires, even when the payload was
                    // malformed and the exception was swallowed.
                    if (activeMediaPlayers.size() == 0 && size > 0 || activeMediaPlayers.size() > 0 && size == 0) {
                        EqChannels.timerV.onNotify();
                    }
                }
            });
        } else if (DataChip.isSpecialMcuModel()) {
            // Used only on special-MCU models that are not in reverse mode. It turns the amp off,
            // sets the listed store flags, and chooses the serial canbus according to where CAN id
            // memory lives.
            setAmpOn(false);
            HandlerStore.setFlag(197);
            HandlerStore.setFlag(198);
            HandlerStore.setFlag(199);
            HandlerStore.setFlag(206);
            HandlerStore.setFlag(207);
            ModuleCanbusProxy.getInstance().setSerialCanbus(DataChip.isCanIdMemoryWithinARM());
            DataMain.lockNavBar = 1;
            DataMain.lockVolumeBar = 1;
            DataSound.sBeepEnableType = 1;
            DataSound.sAmpEnableType = 1;
            DataMain.lockSettings = 1;
            DataMain.lockAppSwitch = 1;
        }
    }

    @Override
    public String getVideoIc() {
        if (extraMode) {
            return "2815";
        }
        return super.getVideoIc();
    }

    /**
     * Enabled only when the screen is on, the boot animation is over and the link status is 1.
     * Registration and removal cover the same five notifiers, so the two branches must stay in
     * step.
     */
    public final void updateAudioFixListeners() {
        boolean enable = DataMain.sScreenOn == 1 && DataApp.sBootAnimOver == 1 && reverseCarplayState == 1;
        if (enable) {
            EventMain.NE_APP_ID.addNotify(audioFixTask, 0);
            EventBt.NE_BTAV_PLAY_STATE.addNotify(audioFixTask, 0);
            EventSound.NE_NAVI_SOUND_ON.addNotify(audioFixTask, 0);
            EventBt.NE_PHONE_WORK.addNotify(audioFixTask, 0);
            EqChannels.timerV.addNotify(audioFixTask, 1);
        } else {
            EventMain.NE_APP_ID.removeNotify(audioFixTask);
            EventBt.NE_BTAV_PLAY_STATE.removeNotify(audioFixTask);
            EventSound.NE_NAVI_SOUND_ON.removeNotify(audioFixTask);
            EventBt.NE_PHONE_WORK.removeNotify(audioFixTask);
            EqChannels.timerV.removeNotify(audioFixTask);
        }
    }

    /**
     * Passes the patterns unchanged, in blue, green, red order, which is the order writeLeds
     * expects.
     */
    public static void applyLedPatterns(CarplayChipHandler handlerChip, String ledB, String ledG, String ledR) {
        handlerChip.writeLeds(ledB, ledG, ledR);
    }

    /**
     * Red is written first, then green, then blue. A pattern that Utils.isEmptyStr treats as
     * empty is not written, so that LED keeps its current pattern.
     */
    public final void writeLeds(String hwPatternB, String hwPatternG, String hwPatternR) {
        Log.e("Qin", "------------->>> reverseCarplayLeds \n" +
                "R : " + hwPatternR + " \n" +
                "G: " + hwPatternG + " \n" +
                "B : " + hwPatternB);
        boolean rOnly = Utils.isEmptyStr(hwPatternR);
        if (!rOnly) {
            FileUtils.writeValueToFile("/sys/class/leds/sc27xx:red/hw_pattern", hwPatternR);
        }
        boolean gOnly = Utils.isEmptyStr(hwPatternG);
        if (!gOnly) {
            FileUtils.writeValueToFile("/sys/class/leds/sc27xx:green/hw_pattern", hwPatternG);
        }
        boolean bOnly = Utils.isEmptyStr(hwPatternB);
        if (bOnly) {
            return;
        }
        FileUtils.writeValueToFile("/sys/class/leds/sc27xx:blue/hw_pattern", hwPatternB);
    }

    @Override
    public void stop() {
        super.stop();
        // This must mirror start(). NE_APP_ID is registered there only when AppSwitchHelper is
        // active, so it is unregistered under the same check. chipCallback is registered in
        // onSourceChanged, not in start().
        EventMain.NE_VIDEO_FORMAT.removeNotify(chipCallback);
        // Both removals mirror the registrations in start(), including the isSpecialMcuModel()
        // check around mcuMemorySync.
        EventBt.NE_PHONE_STATE.removeNotify(sourceRefresher);
        if (DataChip.isSpecialMcuModel()) {
            EventMain.NE_MCU_ON.removeNotify(mcuMemorySync);
        }
    }

    @Override
    public void start() {
        super.start();
        EventBt.NE_PHONE_STATE.addNotify(sourceRefresher, 1);
        if (DataChip.isSpecialMcuModel()) {
            EventMain.NE_MCU_ON.addNotify(mcuMemorySync, 1);
        }
    }

    @Override
    public DeviceManager.VideoChipConfig getVideoConfig(int i, String appVersion) {
        DeviceManager.VideoChipConfig video7107Chip = DeviceManager.getVideoConfig(i, appVersion);
        if (video7107Chip != null) {
            video7107Chip.setHandler(imageH);
        }
        return video7107Chip;
    }

    @Override
    public void onVideoChipsInited(boolean isDual, DeviceManager.ChipInfo[] chips) {
        boolean isScaleMode;
        int versionId;
        Log.e("Qin", "========== Chip onVideoChipsInited() mulit: " + isDual + " cameraids: " + Arrays.toString(chips) + " isCamera360: " + extraMode);
        // Does nothing when the manager is disabled or the chip array is null.
        if (deviceManager.isEnable() && chips != null) {
            for (DeviceManager.ChipInfo chipInfo : chips) {
                if (chipInfo.getType() == 13 || chipInfo.getType() == 9 || chipInfo.getType() == 16 || chipInfo.getType() == 15) {
                    deviceManager.setChannelDevice(11, chipInfo.getId());
                    deviceManager.setChannelDevice(12, chipInfo.getId());
                    deviceManager.setChannelDevice(13, chipInfo.getId());
                    deviceManager.setChannelDevice(14, chipInfo.getId());
                    boolean scaleMode = false;
                    // Among chips of these four types, only type 9 on camera platform 3 is scaled.
                    if (HandlerChip.getCameraPlatform() == 3 && chipInfo.getType() == 9) {
                        scaleMode = true;
                    }
                    isScaleMode = scaleMode;
                    versionId = 1;
                } else if (chipInfo.getType() == 8) {
                    deviceManager.setIVideoParamLisenter(chipInfo.getId(), onDeviceFlust);
                    if (chipInfo.getId() == 1) {
                        deviceManager.setChannelDevice(2, chipInfo.getId());
                        deviceManager.setChannelDevice(3, chipInfo.getId());
                        deviceManager.setChannelDevice(4, chipInfo.getId());
                        deviceManager.setChannelDevice(5, chipInfo.getId());
                        deviceManager.setChannelDevice(6, chipInfo.getId());
                        deviceManager.setChannelDevice(7, chipInfo.getId());
                        deviceManager.setChannelDevice(8, chipInfo.getId());
                        deviceManager.setChannelDevice(9, chipInfo.getId());
                        int isMode4Flag = HandlerChip.getCameraPlatform() == 4 ? 1 : 0;
                        boolean isDualPlatform = HandlerChip.getCameraPlatform() == 2;
                        if (isDualPlatform) {
                            deviceManager.setChannelDevice(15, chipInfo.getId());
                        }
                        // Scaled unless the platform is nonzero, not 4 and not 2. Platforms 0, 2
                        // and 4 give true, while platform 3 gives false.
                        isScaleMode = (HandlerChip.getCameraPlatform() != 0 && isMode4Flag == 0 && !isDualPlatform) ? false : true;
                        versionId = 1;
                    } else {
                        boolean isMode4Flag2 = HandlerChip.getCameraPlatform() == 4;
                        boolean isDualPlatform2 = HandlerChip.getCameraPlatform() == 2;
                        // A second type-8 chip on platform 4 or 2 takes only channel 16 and is not
                        // scaled.
                        if (isMode4Flag2 || isDualPlatform2) {
                            deviceManager.setChannelDevice(16, chipInfo.getId());
                            isScaleMode = false;
                            versionId = 1;
                        } else {
                            // versionId2 is 1 only when the real-platform property equals the
                            // listed value. In that case this chip also takes channels 2 to 9 and
                            // 15 and is scaled.
                            int versionId2 = Utils.getPropForString("ro.fyt.realplatform", "").equals("6316N") ? 1 : 0;
                            if (versionId2 != 0) {
                                deviceManager.setChannelDevice(2, chipInfo.getId());
                                deviceManager.setChannelDevice(3, chipInfo.getId());
                                deviceManager.setChannelDevice(4, chipInfo.getId());
                                deviceManager.setChannelDevice(5, chipInfo.getId());
                                deviceManager.setChannelDevice(6, chipInfo.getId());
                                deviceManager.setChannelDevice(7, chipInfo.getId());
                                deviceManager.setChannelDevice(8, chipInfo.getId());
                                deviceManager.setChannelDevice(9, chipInfo.getId());
                                deviceManager.setChannelDevice(15, chipInfo.getId());
                            }
                            if (versionId2 != 0) {
                                isScaleMode = true;
                                versionId = 1;
                            } else {
                                isScaleMode = false;
                                versionId = 1;
                            }
                        }
                    }
                } else {
                    isScaleMode = false;
                    if (chipInfo.getType() == 12 || chipInfo.getType() == 10) {
                        deviceManager.setChannelDevice(10, chipInfo.getId());
                        isScaleMode = extraMode;
                        // Scaled only in extraMode, and these types use versionId 10, where every
                        // other path uses 1.
                        versionId = 10;
                    } else {
                        versionId = 1;
                    }
                }
                // setScaleMode is called only for chips marked for scaling. Unscaled chips get no
                // call at all.
                if (isScaleMode) {
                    deviceManager.setScaleMode(chipInfo.getId(), versionId);

                }


            }
        }
    }

    @Override
    public void onInit() {
        // extraMode and the AVM flag both come from is360Platform(). The constructor may later
        // clear extraMode when has360() is false.
        extraMode = HandlerChip.is360Platform();
        HandlerChip.setAvmEnabled(extraMode);
        boolean mode4Enabled = HandlerChip.isMode4();
        boolean mode2Enabled = HandlerChip.isMode2();
        boolean isMode4 = mode4Enabled || mode2Enabled;
        // The named app package is enabled (1) when either mode 4 or mode 2 holds, and disabled
        // (0) otherwise.
        ToolkitApp.appEnable("com.valdetra.doublecamera", isMode4 ? 1 : 0);
    }

    @Override
    public void configVideoChip(DeviceManager.IImageChannelConfig cb) {
        super.configVideoChip(cb);
        Log.e("Qin", "========== Chip configVideoChip() run: ");
        // The manager is fetched after super.configVideoChip runs, and the channel config callback
        // is set before any chip is initialized.
        deviceManager = DeviceManager.getManager();
        deviceManager.setChannelConfig(cb);
        Log.e("Qin", "========== Chip configVideoChip() manager.platformHasMulitVideoChip() : " + deviceManager.platformHasMulitVideoChip() + " manager.platformIndexVideoChip(\"TP2850\"):" + deviceManager.platformIndexVideoChip("TP2850"));
        if (deviceManager.platformHasMulitVideoChip()) {
            deviceManager.setEnable(true);
            // The TP2850 init tables are replaced only when the platform lists that chip, and this
            // happens before initVideoChips reads them.
            if (deviceManager.platformIndexVideoChip("TP2850") >= 0) {
                Chip2850.initTableCvbsNtsc = tp2850TableA;
                Chip2850.initTableCvbsPal = tp2850TableB;
            }
            Log.e("Qin", "========== Chip configVideoChip() run: " + this + " manager enable: " + deviceManager.isEnable());
            deviceManager.initVideoChips(this);
        }
        // chipCallback is registered only when the manager stays disabled. This makes it the
        // format-change path for single-chip platforms.
        if (deviceManager == null || !deviceManager.isEnable()) {
            EventMain.NE_VIDEO_FORMAT.addNotify(chipCallback);
        }
    }

    @Override
    public String getImageDevPath() {
        // Updates i2cPath before delegating, so super.getImageDevPath sees bus 0 in extraMode and
        // bus 1 otherwise. The field is written only when it differs.
        if (extraMode) {
            if (!"/dev/i2c-0".equals(i2cPath)) {
                i2cPath = "/dev/i2c-0";
            }
        } else if (!"/dev/i2c-1".equals(i2cPath)) {
            i2cPath = "/dev/i2c-1";
        }
        return super.getImageDevPath();
    }
}
