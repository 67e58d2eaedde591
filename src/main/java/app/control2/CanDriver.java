/*
 * Reacts to kernel uevents and to app event notifications by switching video output, USB OTG mode,
 * airplane mode and a silent audio stream around sleep, wake and reverse-camera changes. start()
 * begins observing five uevent match strings and subscribes the Runnable fields to events; stop()
 * detaches the observer and those subscriptions. modeUpdateTask picks a video mode into
 * currentMode/pendingMode, and outputTask later reads currentMode to do the switch. The static
 * airplaneModeFlag links the uevent handler with the sleep and wake branches, while audioTrack and
 * mediaPlayer are shared by the audio helpers.
 */
package app.control2;

import chip.HandlerChip;
import chip.DataChip;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.App;
import com.valdetra.ms.R;

import module.main.DataMain;
import core.ModeEvents;
import app.ToolkitApp;
import app.ObjApp;
import module.video.DataVideo;
import ui.DebugView;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.HandlerMain;
import app.sound.EqState;
import module.sound.HandlerSound;
import module.tv.DataTv;
import module.tv.EventTv;
import util.ToolkitBacklight;
import util.HandlerHelper;
import util.HandlerUI;
import util.HandlerRemove;
import util.ToolkitPlatform;

import com.valdetra.jni.ToolsJni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import module.customer.DataCustomer;

@SuppressLint("NewApi")
public class CanDriver implements ModeHandler {
    public String logTag = "ChipSofia";
    /**
     * Delay in milliseconds before usbCheckTask runs after a sleep/wake change.
     */
    public int checkDelay = 8000;
    /**
     * Gates the extra log lines in usbCheckTask only.
     */
    public boolean debugEnabled = false;
    public boolean polling = true;
    public AudioTrack audioTrack;
    public MediaPlayer mediaPlayer;
    /**
     * Records the last airplane state this class applied, not the value read back from Settings;
     * the wake branch uses it to decide whether to turn airplane mode off.
     */
    public static boolean airplaneModeFlag = false;

    public Runnable usbCheckTask = new Runnable() {
        @Override
        public void run() {
            if (debugEnabled) {
                ObjApp.getMsgView().log("检测开关 = " + DataMain.sUsbErrorEnable);
            }

            // The check runs only when all three flags are exactly 1, so any other value skips it
            // silently.
            if (DataMain.sUsbErrorEnable == 1 && DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
                if (debugEnabled) {
                    ObjApp.getMsgView().log("usb 模式 = " + getOtgMode());
                }

                // A missing first USB device node is reported as MCU error code 8, except for
                // customer id 75, which still gets no log line.
                if (!new File("/sys/bus/usb/devices/1-1").exists()) {
                    if (DataCustomer.sCustomerId != 75) {
                        HandlerMain.mcuErrorCodeCmd(8);
                        ObjApp.getMsgView().log("/sys/bus/usb/devices/1-1 不存在");
                    }
                } else {
                    ObjApp.getMsgView().log("/sys/bus/usb/devices/1-1 ------- 存在");
                }
            }
        }
    };

    /**
     * Runs on NE_SLEEP_WAKEUP changes. DataMain.sSleepWakeup 0 means sleep and any other value means wake.
     */
    public final Runnable sleepWakeupTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sSleepWakeup == 0) {
                ObjApp.getMsgView().log("休眠");
                Log.d("ms", "sSleepWakeup 89 53 sleep sleep");
                ToolkitApp.killBackgroundAppsNow();
                ToolkitApp.setSystemProperty("audio.hw.allow_close", "1");
                // The silent stream is played on both sleep and wake, each time after
                // audio.hw.allow_close is set.
                playSilentAudio();
                ToolkitPlatform.setGpsEnabled(0);
                // Mode 1 writes "none" to the OTG mode file; the wake branch restores "host".
                setOtgMode(1);

                // At sleep, airplane mode is turned on when the SIM check returns 0,
                // DataMain.sSleepAirplane is 1, or sys.fyt.dvr is false. Otherwise the radio state is left
                // as it is.
                if (ToolkitPlatform.checkSimState() == 0 ||
                    DataMain.sSleepAirplane == 1 ||
                    !SystemProperties.getBoolean("sys.fyt.dvr", false)) {
                    applyAirplaneMode(1);
                    setAirplaneModeFlag(true);
                }
            } else {
                ObjApp.getMsgView().log("休眠唤醒");
                ToolkitApp.setSystemProperty("audio.hw.allow_close", "0");
                playSilentAudio();
                releaseAudioTrack();
                ToolkitPlatform.setGpsEnabled(1);

                // OTG host mode returns 2000 ms after wake, on the HandlerRemove handler.
                HandlerRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOtgMode(0);
                    }
                }, 2000L);

                // On wake, airplane mode is cleared if this class had set it, or if the SIM check
                // returns 0.
                if (isAirplaneMode() || ToolkitPlatform.checkSimState() == 0) {
                    applyAirplaneMode(0);
                    setAirplaneModeFlag(false);
                }
            }

            // Reports the current global airplane setting to native code; Settings.Global.getInt
            // throws SettingNotFoundException when the key is unset, and that is swallowed here.
            try {
                ToolsJni.cmd_19_airplane_mode(Settings.Global.getInt(App.getInstance().getContentResolver(), "airplane_mode_on"));
            } catch (Exception e) {
            }

            // The first run only clears the flag; later runs schedule the USB check
            if (polling) {
                polling = false;
            } else {
                HandlerRemove.getInstance().postDelayed(usbCheckTask, checkDelay);
            }
        }
    };

    public Runnable carReverseResetTask = new Runnable() {
        @Override
        public void run() {
            // Acts only for radio module id 3; applyUsbMode then does nothing unless the mode
            // differs from the last one applied.
            if (DataRadio.sModuleId != 3) {
                return;
            }

            if (DataMain.sStandby == 1) {
                applyUsbMode(0);
            } else {
                applyUsbMode(1);
            }
        }
    };

    public final UEventObserver ueventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            // Branches are tested in order with contains(), so a message holding several markers
            // is handled only by the first match.
            String msg = event.toString();
            if (msg == null) {
                return;
            } else {
                if (msg.contains("AIRPLANEMODE")) {
                    applyAirplaneMode(1);
                    setAirplaneModeFlag(true);
                } else if (msg.contains("FYT_T132_RESET=COMPLETE")) {
                    HandlerMain.update(45, new int[]{4}, null,
                            new String[]{"FYT_T132_RESET=COMPLETE BSP 要求重刷参数"});
                    DataVideo.sVideo.refreshVideoParameters();
                } else if (msg.contains("FYT_I2C4=BUSY")) {
                    HandlerSound.initIcCmd();
                } else if (msg.contains("car-reverse")) {
                    // extractGpioState returns "" rather than null when the field is absent, so an
                    // unmatched state falls through both the "on" and "over" tests.
                    String state = extractGpioState(event.toString(), "GPIO_STATE");
                    if (state == null) {
                        return;
                    } else if (DataMain.sReverseEnable == 0) {
                        return;
                    } else if (state.equals("on")) {
                        // While boot.car.reverse is 1 the reverse switch is deferred to
                        // carReverseCheckTask on the primary handler instead of being done here.
                        if (SystemProperties.getInt("boot.car.reverse", 0) == 1) {
                            HandlerChip.postToPrimary(carReverseCheckTask);
                            Log.d(logTag, "camera it is using,return");
                        } else {
                            setCarReverseProp();
                            HandlerMain.backcar(1);
                        }
                    } else if (state.equals("over")) {
                        // Drops a deferred "on" check so it cannot fire after the reverse gear is
                        // released.
                        HandlerChip.removeFromPrimary(carReverseCheckTask);
                        String prop = SystemProperties.get("sys.car.reverse", "0");
                        // Reverse is ended only if sys.car.reverse was set to "2" by
                        // setCarReverseProp, so an "over" without a matching handled "on" does
                        // nothing.
                        if (!prop.equals("2")) {
                            return;
                        } else {
                            HandlerMain.backcar(0);
                        }
                    }
                }
            }
        }
    };

    public Runnable carReverseCheckTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing while boot.car.reverse is still 1; otherwise it marks sys.car.reverse
            // as "2" if needed, starts reverse, and removes itself so it fires at most once per
            // post.
            if (SystemProperties.getInt("boot.car.reverse", 0) != 1) {
                if (!"2".equals(SystemProperties.get("sys.car.reverse", "0"))) {
                    setCarReverseProp();
                }

                HandlerMain.backcar(1);
                HandlerChip.removeFromPrimary(carReverseCheckTask);
            }
        }
    };

    public Runnable otgTask = new Runnable() {
        @Override
        public void run() {
            // On each mode change, with reverse enabled, re-marks the reverse property and
            // refreshes video parameters.
            if (DataMain.sReverseEnable != 0) {
                setCarReverseProp();
                DataVideo.sVideo.refreshVideoParameters();
            }
        }
    };

    public Runnable hwTask = new Runnable() {
        @Override
        public void run() {
            // Forwards the current TV format to the platform each time NE_FORMAT fires.
            ToolkitPlatform.sendVideoChannel(DataTv.sFormat);
        }
    };

    public Runnable statusCheckTask = new Runnable() {
        @Override
        public void run() {
            // Reads the standby state without acting on it
            if (DataMain.sAccOn != 0) {
                int state = DataMain.sStandby;
            }
        }
    };

    /**
     * Last mode handed to outputTask; start() resets it to -1 so the first modeUpdateTask run
     * always posts a switch.
     */
    public int currentMode = -1;
    /**
     * Last target computed by modeUpdateTask; a difference from the new target forces a repost
     * even if currentMode already matches.
     */
    public int pendingMode = -1;
    public boolean carReverseNotified = true;
    /**
     * Static so the dedupe in applyUsbMode is kept across instances; -1 makes the first call
     * always act.
     */
    public static int lastUsbMode = -1;

    public Runnable modeUpdateTask = new Runnable() {
        @Override
        public synchronized void run() {
            // While boot.car.reverse is 1 nothing is switched, and the flag makes
            // ToolkitPlatform.setVideoFormat(0) go out once on the first run after that. The flag starts true, so
            // the very first run also sends it.
            if (SystemProperties.getInt("boot.car.reverse", 0) == 1) {
                carReverseNotified = true;
                return;
            }

            if (carReverseNotified) {
                carReverseNotified = false;
                ToolkitPlatform.setVideoFormat(0);
            }

            // a nonzero DataMain.sHostBackcar gives 1, else DataMain.sVideoId if it is nonzero and the MCU is on, else 0.
            int targetMode;
            if (DataMain.sHostBackcar != 0) {
                targetMode = 1;
            } else if (DataMain.sVideoId != 0 && DataMain.sMcuOn != 0) {
                targetMode = DataMain.sVideoId;
            } else {
                targetMode = 0;
            }

            // Example: with sHostBackcar 0, sVideoId 3 and sMcuOn 1 the target is 3; if
            // pendingMode was -1, modeChanged is true, currentMode becomes 3 and outputTask is
            // posted.
            boolean modeChanged = pendingMode != targetMode;
            if (modeChanged) {
                pendingMode = targetMode;
            }

            // Targets outside 0..10 only update pendingMode. The remove-then-post leaves one
            // outputTask queued, running as soon as the handler is free.
            if (targetMode >= 0 && targetMode < 11 && (currentMode != targetMode || modeChanged)) {
                currentMode = targetMode;
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), outputTask);
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), outputTask, 0L);
            }

            // Any nonzero target also pushes the current signal state as update 69.
            if (targetMode != 0) {
                HandlerMain.update(69, DataMain.sSignalOn);
            }
        }
    };

    public final void setCarReverseProp() {
        SystemProperties.set("sys.car.reverse", "2");
    }

    /**
     * 0 writes "host" and 1 writes "none"; other values write nothing. The whole call is skipped
     * when DebugView.otgWriteDisabled is set.
     */
    public static void setOtgMode(int mode) {
        if (DebugView.otgWriteDisabled) {
            return;
        }

        try {
            FileWriter writer = new FileWriter("/sys/kernel/debug/intel_otg/mode", false);
            if (mode == 0) {
                writer.write("host");
                ObjApp.getMsgView().log("setMode = host");
            } else if (mode == 1) {
                if (SystemProperties.getInt("ro.build.version.sdk", 0) == 23) {
                    writer.write("none");
                } else {
                    writer.write("none");
                    ObjApp.getMsgView().log("setMode = none");
                }
            }

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final String getOtgMode() {
        try {
            FileReader file = new FileReader("/sys/kernel/debug/intel_otg/mode");
            BufferedReader reader = new BufferedReader(file);
            String line = reader.readLine();
            if (line == null) {
                line = "";
            }
            reader.close();
            file.close();
            return line;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unreadable mode file gives ""
        return "";
    }

    /**
     * Returns the characters after field up to the next comma or end of text, dropping '=' and
     * spaces; "GPIO_STATE=on, X=1" with field "GPIO_STATE" gives "on". Empty input or an absent
     * field gives "".
     */
    public final String extractGpioState(String msg, String field) {
        char[] chars;
        if (msg.length() > 0 && !msg.equals("")) {
            chars = msg.toCharArray();
        } else {
            return "";
        }

        String result = "";
        if (msg.contains(field)) {
            int index = msg.indexOf(field) + field.length();
            while (index < chars.length && chars[index] != ',') {
                if (chars[index] != '=') {
                    result = result + chars[index];
                }
                index++;
            }
        }

        return result.replace(" ", "");
    }

    public final void playSilentAudio() {
        int sampleRate = 48000;
        // The bundled raw resource is started first; stopMediaPlayer inside it releases any
        // earlier player.
        startMediaPlayer();
        int channelConfig = 12;
        int audioFormat = 2;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Round up to a multiple of 256 bytes
        minSize = (minSize + 255 >> 8) << 8;
        if (minSize < 4096) {
            minSize = 4096;
        }

        // Only one track is held; the previous one is released before it is replaced.
        if (audioTrack != null) {
            audioTrack.release();
        }
        // Stream type 5 is STREAM_NOTIFICATION, 12 is stereo output, 2 is 16-bit PCM and mode 0 is
        // MODE_STATIC, which needs data written before play(). The buffer is Java's default zero
        // fill, which is silence in PCM.
        audioTrack = new AudioTrack(5, sampleRate, 12, audioFormat, minSize, 0);
        byte[] buffer = new byte[minSize];
        audioTrack.write(buffer, 0, minSize);
        // 3 is AudioTrack.PLAYSTATE_PLAYING, so play() is skipped if the track already plays.
        if (audioTrack.getPlayState() != 3) {
            audioTrack.play();
        }

        audioTrack.write(buffer, 0, minSize);
    }

    public final void startMediaPlayer() {
        stopMediaPlayer();
        try {
            Uri uri = Uri.parse("android.resource://" + App.getInstance()
                    .getApplicationContext().getPackageName() + "/" + R.raw.bmw_mode);
            // Uses the same stream type 5 as the silent track; any failure in setup is only
            // printed.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(App.getInstance(), uri);
            mediaPlayer.setAudioStreamType(5);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopMediaPlayer() {
        // Clearing the field after release lets the next start create a fresh player and makes
        // repeated stops harmless.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public final void applyUsbMode(int mode) {
        // Repeated calls with the same mode are ignored until a different mode is applied.
        if (lastUsbMode != mode) {
            lastUsbMode = mode;
            if (mode == 0) {
                // Both modes first mute source 32, then briefly start and stop the resource
                // player; mode 1 also waits 100 ms before setting audio.hw.allow_close to "0".
                DataMain.muteSource = 2;
                HandlerSound.muteHandle(32, true);
                ToolkitApp.setSystemProperty("audio.hw.allow_close", "1");
                startMediaPlayer();
                stopMediaPlayer();
            } else {
                DataMain.muteSource = 2;
                HandlerSound.muteHandle(32, true);
                ToolkitApp.threadSleep(100L);
                ToolkitApp.setSystemProperty("audio.hw.allow_close", "0");
                startMediaPlayer();
                stopMediaPlayer();
            }
        }
    }

    public final void releaseAudioTrack() {
        // Stops the media player too; nulling audioTrack makes the next playSilentAudio skip its
        // release step.
        stopMediaPlayer();
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public final Runnable outputTask = new Runnable() {
        @Override
        public void run() {
            // Reads currentMode when it runs, not when posted, so a later modeUpdateTask value
            // wins.
            ToolkitPlatform.scheduleVideoSwitch(currentMode);
        }
    };

    @Override
    public void stop() {
        // Each listener removed here matches one that start() adds for the same event.
        ueventObserver.stopObserving();
        EventMain.NE_SLEEP_WAKEUP.removeNotify(sleepWakeupTask);
        EventMain.NE_BACKCAR.removeNotify(modeUpdateTask);
        EventMain.NE_ACC_ON.removeNotify(statusCheckTask);
        EventTv.NE_FORMAT.removeNotify(hwTask);
        EventMain.NE_VIDEO_PORT_REQUEST.removeNotify(modeUpdateTask);
        EventMain.NE_MCU_ON.removeNotify(modeUpdateTask);
        ModeEvents.changed.removeNotify(otgTask);
        EventMain.NE_MCU_STANDBY.removeNotify(carReverseResetTask);
        EventRadio.NE_RADIO_TYPE.removeNotify(carReverseResetTask);
    }

    @Override
    public void start() {
        // Sets the shared flags and platform retry delay before any event listener is attached.
        DataMain.chipDriverActive = true;
        ToolkitPlatform.retryDelay = 50;
        EqState.vertexCount = 0;
        DataMain.chipOption = false;
        applyWifiPolicy();

        ueventObserver.startObserving("GPIO_NAME=car-reverse GPIO_STATE=on");
        ueventObserver.startObserving("GPIO_NAME=car-reverse GPIO_STATE=over");
        ueventObserver.startObserving("FYT_IOCTRL_3G=AIRPLANEMODE");
        ueventObserver.startObserving("FYT_T132_RESET=COMPLETE");
        ueventObserver.startObserving("FYT_I2C4=BUSY");

        // Reset before the modeUpdateTask subscriptions so its first run always posts outputTask.
        currentMode = -1;

        EventMain.NE_SLEEP_WAKEUP.addNotify(sleepWakeupTask, 1);
        EventMain.NE_BACKCAR.addNotify(modeUpdateTask, 0);
        EventMain.NE_ACC_ON.addNotify(statusCheckTask, 1);
        EventTv.NE_FORMAT.addNotify(hwTask, 1);
        EventMain.NE_VIDEO_PORT_REQUEST.addNotify(modeUpdateTask, 0);
        EventMain.NE_MCU_ON.addNotify(modeUpdateTask, 1);
        ModeEvents.changed.addNotify(otgTask, 1);
        EventMain.NE_MCU_STANDBY.addNotify(carReverseResetTask, 1);
        EventRadio.NE_RADIO_TYPE.addNotify(carReverseResetTask, 1);

        // Same mute, 100 ms wait and allow_close "0" sequence as applyUsbMode(1), followed by the
        // silent stream.
        DataMain.muteSource = 2;
        HandlerSound.muteHandle(32, true);
        ToolkitApp.threadSleep(100L);
        ToolkitApp.setSystemProperty("audio.hw.allow_close", "0");
        playSilentAudio();

        EventMain.startupChannel.addNotify(new Runnable() {
            @Override
            public void run() {
                // On platform 9 with delayed start enabled, the delayed start task is posted
                // startDelay + 3000 ms later on the UI handler.
                if (DataChip.getPlatformId() == 9 && DataMain.delayedStartEnabled != 0) {
                    HandlerUI.getInstance().postDelayed(HandlerMain.delayedStartTask, DataMain.startDelay + 3000);
                }

                ToolkitBacklight.applyBrightnessLevel();
                // The platform 24 value is set after the platform 9 check, so it only affects
                // later reads of startDelay.
                if (DataChip.getPlatformId() == 24) {
                    DataMain.startDelay = 1000;
                }
            }
        }, 0);
    }

    public static boolean isAirplaneMode() {
        return airplaneModeFlag;
    }

    public static boolean setAirplaneModeFlag(boolean enable) {
        airplaneModeFlag = enable;
        return enable;
    }

    /**
     * Any nonzero value writes 1 to the global setting and broadcasts the airplane mode action
     * with a boolean "state" extra; it does not touch airplaneModeFlag.
     */
    public void applyAirplaneMode(int enable) {
        Settings.Global.putInt(App.getInstance().getContentResolver(), "airplane_mode_on", enable != 0 ? 1 : 0);
        Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
        intent.putExtra("state", enable != 0);
        App.getInstance().sendBroadcast(intent);
    }

    public final void applyWifiPolicy() {
        boolean disableWifi = false;
        // A non-empty ro.fixed.wifi takes precedence, and only "1" there sets disableWifi;
        // otherwise persist.modem.disable must be "true".
        if (!TextUtils.isEmpty(SystemProperties.get("ro.fixed.wifi", ""))) {
            disableWifi = "1".equals(SystemProperties.get("ro.fixed.wifi", ""));
        } else {
            disableWifi = "true".equals(SystemProperties.get("persist.modem.disable", "false"));
        }

        // The two packages are disabled (0) or enabled (1) together according to disableWifi.
        if (disableWifi) {
            ToolkitApp.appEnable("com.mirrtalk.app", 0);
            ToolkitApp.appEnable("com.valdetra.unicar", 0);
        } else {
            ToolkitApp.appEnable("com.mirrtalk.app", 1);
            ToolkitApp.appEnable("com.valdetra.unicar", 1);
        }
    }
}
