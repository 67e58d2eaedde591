/*
 * Per-chip hardware dispatch. Most methods test DataChip.getChipId, HandlerChip.fromChip or isChip
 * and send the same request to ControlNative, ToolsJni, SyuJniNative, system properties or sysfs
 * nodes; chips without a branch get no action. The central piece is video switching.
 * scheduleVideoSwitch stores the requested port in pendingVideoPort, guards with switchBusy and
 * switchTimer, and posts one of three two-phase runnables on the keep-alive handler. Each runnable
 * closes the open port, reposts itself, then opens the pending port. Several helpers keep -1
 * sentinels so that only changed values reach the hardware.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.source.Util;
import android.text.TextUtils;
import android.util.Log;

import app.App;

import chip.HandlerChip;
import chip.DataChip;
import app.control2.ModeHandler;
import app.control2.CanDriver;
import app.control2.VehicleController;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import module.video.DataVideo;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.HandlerMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import module.tv.DataTv;

import amp.AmpManager;

import chip.Chip;

import com.valdetra.jni.ControlNative;
import com.valdetra.jni.JniToolkit;
import com.valdetra.jni.SyuJniNative;
import com.valdetra.jni.ToolsJni;
import com.valdetra.jni.TouchNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

// Utility class consolidating video switching, GPS/camera control, and hardware helpers
public class ToolkitPlatform {
    /**
     * Chip 3 needs only canSleep, chip 4 needs both properties, and other chips need only
     * boot_completed.
     */
    public static boolean isSystemReady() {
        if (DataChip.getChipId() == 3) {
            // Any value other than the string "1" counts as not ready, including a missing
            // property, which reads as empty.
            return "1".equals(SystemProperties.get("sys.canSleep"));
        }
        if (DataChip.getChipId() == 4) {
            return "1".equals(SystemProperties.get("sys.canSleep"))
                    && "1".equals(SystemProperties.get("sys.boot_completed"));
        }
        return "1".equals(SystemProperties.get("sys.boot_completed"));
    }

    /**
     * Any non-zero acc counts as ON.
     */
    public static void broadcastAccState(int acc) {
        if (acc != 0) {
            // Each state is sent under both action names, so receivers listening for either family
            // get it.
            JumpPage.sendBroadcastAction("com.glsx.boot.ACCON");
            JumpPage.sendBroadcastAction("com.fyt.boot.ACCON");
        } else {
            JumpPage.sendBroadcastAction("com.glsx.boot.ACCOFF");
            JumpPage.sendBroadcastAction("com.fyt.boot.ACCOFF");
        }
    }

    public static void setAccState(int acc) {
        // Chips 1 and 3 are skipped. Elsewhere the state is passed to cmd_29_acc_state_to_bsp only
        // when HandlerChip.fromChip(4) is true.
        if (DataChip.getChipId() != 1 && DataChip.getChipId() != 3) {
            // 设置acc
            if (HandlerChip.fromChip(4)) {
                ToolsJni.cmd_29_acc_state_to_bsp(acc);
            }
        }
    }

    /**
     * The latch used by canRefreshVideoParam: 0 until the first call that passes, then 1.
     */
    public static int reverseActive;

    /**
     * Chip 4: stays 0 until first activated when the boot reverse property is 1 or sBootAnimOver
     * is 0. Once set to 1, reverseActive is never cleared here. Other chips return 1 even when
     * reverseActive is left unchanged.
     */
    public static int canRefreshVideoParam() {
        if (DataChip.getChipId() == 4) {
            if (reverseActive == 0 && (SystemProperties.getInt("boot.car.reverse", 0) == 1
                    || DataApp.sBootAnimOver == 0)) {
                return 0;
            }
            // Once latched, later calls skip the property and boot-animation checks, even if
            // boot.car.reverse reads 1 again.
            reverseActive = 1;
        } else if (HandlerChip.fromChip(5)) {
            reverseActive = 1;
        }
        return 1;
    }

    /**
     * Ends the chip 1 reset pulse, then waits 500 ms before releasing the sound module.
     */
    public static final Runnable resetChipTask = new Runnable() {
        @Override
        public void run() {
            ControlNative.getInstance().fyt_gpio_write(114, 1);
            // Runs on the keep-alive handler's thread, so this sleep blocks that handler for 500
            // ms.
            ToolkitApp.threadSleep(500L);
            HandlerSound.initIcCmd();
        }
    };

    /**
     * Chip 1 drives GPIO 114 low as an output and raises it 800 ms later on the keep-alive
     * handler. The other branches block the calling thread for 500 ms before releasing the sound
     * module.
     */
    public static void resetChip() {
        if (DataChip.getChipId() == 1) {
            ControlNative.getInstance().fyt_gpio_setup(114, 0, 1);
            ControlNative.getInstance().fyt_gpio_write(114, 0);
            // Posting the high write instead of sleeping keeps the caller from blocking through
            // the 800 ms pulse.
            HandlerNotRemove.getInstance().postDelayed(resetChipTask, 800L);
        } else if (DataChip.getChipId() == 3) {
            ControlNative.getInstance().fytReset8288();
            ToolkitApp.threadSleep(500L);
            HandlerSound.initIcCmd();
        } else if (DataChip.getChipId() == 4 || DataChip.getChipId() == 6) {
            // 触发8288a复位
            ToolsJni.cmd_24_reset_8288a();
            ToolkitApp.threadSleep(500L);
            HandlerSound.initIcCmd();
        } else if (HandlerChip.fromChip(7)) {
            // fromChip(7) is tested last, so chip ids already handled above never reach this
            // branch. Here the reset goes through ToolkitDev.writeMcu.
            ToolkitDev.writeMcu(1, 1, 160);
            ToolkitApp.threadSleep(500L);
            HandlerSound.initIcCmd();
        }
    }

    /**
     * Only chip 4. The broadcast goes out before the setting is written, and only to receivers
     * holding WRITE_SECURE_SETTINGS.
     */
    public static void setGpsEnabled(int value) {
        if (DataChip.getChipId() == 4) {
            // Any non-zero value selects high accuracy; zero turns location off.
            int mode = value != 0 ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF;
            Intent intent = new Intent("com.android.settings.location.MODE_CHANGING");
            intent.putExtra("NEW_MODE", mode);
            App.getInstance().sendBroadcast(intent, android.Manifest.permission.WRITE_SECURE_SETTINGS);
            // Writing Secure settings requires this app to hold WRITE_SECURE_SETTINGS. Without it,
            // putInt throws SecurityException, which is not caught here.
            android.provider.Settings.Secure.putInt(App.getInstance().getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_MODE, mode);
            ObjApp.getMsgView().log("openGps " + value);
            Log.d("ms", "openGps " + value);
        }
    }

    public static void resetGps(int mode) {
        if (DataChip.getChipId() == 3) {
            // Only chip 3 resets the GPS, and mode is passed through unchanged.
            ControlNative.getInstance().fytResetGps(mode);
        } else {
            DataChip.getChipId();
        }
    }

    public static int openQst() {
        return JniToolkit.openQst();
    }

    public static void sendMirrorToVehicle() {
        // sBackcarMirror is cut to its low 8 bits for the two-byte command.
        byte data = (byte) DataMain.sBackcarMirror;
        ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x23, data}, 2);
    }

    /**
     * The channel is offset by 21 before sending, e.g. channel 3 is sent as 24.
     */
    public static void sendVideoChannel(int channel) {
        if (DataChip.getChipId() == 3) {
            // The byte cast wraps high channels: for example, channel 240 plus 21 is 261, which is
            // sent as 5.
            ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x14, (byte) (channel + 21)}, 2);
        }
    }

    /**
     * The port currently open, 0 when none. The switch runnables set it, and cameraOpenNotify
     * reads it.
     */
    public static int videoPort;
    /**
     * The latest requested port, overwritten by every scheduleVideoSwitch call. A value of 0
     * requests that the open port be closed and nothing reopened.
     */
    public static int pendingVideoPort;

    /**
     * Held between setWakeLock(1) and setWakeLock(0); null when not held.
     */
    public static PowerManager.WakeLock wakeLock;

    /**
     * 1 while a switch runnable is posted or waiting between its close and reopen runs. While it
     * is 1, scheduleVideoSwitch only updates pendingVideoPort and posts nothing.
     */
    public static int switchBusy;

    /**
     * Minimum spacing in ms between port writes. It is also the wait between close and reopen for
     * videoSwitch.
     */
    public static int retryDelay = 500;

    /**
     * Restarted after every port write. scheduleVideoSwitch measures retryDelay from it.
     */
    public static final TickLock switchTimer = new TickLock();

    /**
     * Two-phase switch. With no port open it opens pendingVideoPort. Otherwise it closes the
     * current port by writing 0 and, if another port is pending, reposts itself after retryDelay
     * so that the next run takes the open branch. switchBusy is cleared as soon as an open starts,
     * or when a close ends with nothing pending, so scheduleVideoSwitch can queue the next
     * request.
     */
    public static final Runnable videoSwitch = new Runnable() {
        // Synchronized on videoSwitch itself, the same lock scheduleVideoSwitch takes around its
        // busy check, so a run and a new request's check can't interleave.
        @Override
        public synchronized void run() {
            if (videoPort == 0) { // 开启视频
                // Cleared before pendingVideoPort is read, so a request arriving during the open
                // can post a new run. That run finds the port open and closes it first.
                switchBusy = 0;
                videoPort = pendingVideoPort;
                // A pending port of 0 leaves everything closed and writes nothing.
                if (videoPort != 0) {
                    Print.screenMsg("set videoPort to " + videoPort
                            + " mirror: " + DataMain.sBackcarMirror
                            + " time:" + SystemClock.uptimeMillis());

                    // The position block is considered only when isScreenPort is true.
                    if (isScreenPort()) {
                        // The buffer stays all zero unless a stored rectangle matches lastMode 8
                        // or 1 and has a non-zero coordinate. When positionSupported, the 12 bytes
                        // are sent either way.
                        byte[] posData = new byte[12];
                        if (VehicleController.lastMode == DataMain.posMode
                                && (VehicleController.lastMode == 8
                                || VehicleController.lastMode == 1)
                                && (DataMain.posX0 != 0
                                || DataMain.posY0 != 0
                                || DataMain.posX1 != 0
                                || DataMain.posY1 != 0)) {
                            // A fixed four-byte header comes before the packed coordinates.
                            posData[0] = 0x56;
                            posData[1] = 0x44;
                            posData[2] = 0x50;
                            posData[3] = 0x53;
                            // Each coordinate is packed as 16 bits, low byte first, e.g. posX0 =
                            // 800 (0x0320) gives 0x20 then 0x03. Bits above 16 are dropped.
                            posData[4] = (byte) (DataMain.posX0 & 0xFF);
                            posData[5] = (byte) ((DataMain.posX0 >> 8) & 0xFF);
                            posData[6] = (byte) (DataMain.posY0 & 0xFF);
                            posData[7] = (byte) ((DataMain.posY0 >> 8) & 0xFF);
                            posData[8] = (byte) (DataMain.posX1 & 0xFF);
                            posData[9] = (byte) ((DataMain.posX1 >> 8) & 0xFF);
                            posData[10] = (byte) (DataMain.posY1 & 0xFF);
                            posData[11] = (byte) ((DataMain.posY1 >> 8) & 0xFF);
                            // The stored rectangle is cleared after packing, so it applies to one
                            // open only.
                            DataMain.posMode = 0;
                            DataMain.posX0 = 0;
                            DataMain.posY0 = 0;
                            DataMain.posX1 = 0;
                            DataMain.posY1 = 0;
                        }

                        if (DataMain.positionSupported) {
                            ControlNative.getInstance().fytSetVideoPosition(posData, 12);
                        }
                    }

                    // The mirror byte is sent before the port is selected. Both values are
                    // truncated to 8 bits.
                    ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x0B, (byte) DataMain.sBackcarMirror}, 2);
                    // Command 0x01 carries the port number. The close branch below sends 0 with
                    // the same command.
                    ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x01, (byte) videoPort}, 2);
                    // Port 20 with sourceType 4 also forwards the tuner channel. sendVideoChannel
                    // acts only on chip 3.
                    if (videoPort == 20 && DataMain.sourceType == 4) {
                        ToolkitPlatform.sendVideoChannel(DataTv.sFormat);
                    }
                    // With sound module 2, the app id is resent after every port change, whether
                    // open or close.
                    if (DataSound.sModuleId == 2) {
                        DataSound.sCmd.appId(DataMain.sAppId);
                    }
                    // The timer restarts after every port write, so the next switch is measured
                    // from here.
                    switchTimer.reset();
                }
                return;
            }

            // 尝试关闭视频
            videoPort = 0;
            Print.screenMsg("set videoPort to " + videoPort + " time:" + SystemClock.uptimeMillis());
            ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x01, (byte) videoPort}, 2);
            if (DataSound.sModuleId == 2) {
                DataSound.sCmd.appId(DataMain.sAppId);
            }
            switchTimer.reset();
            if (pendingVideoPort != 0) {
                // switchBusy stays 1 across this delay, so new requests only update
                // pendingVideoPort and the reopen uses the latest one.
                HandlerNotRemove.getInstance().postDelayed(getVideoSwitch(), retryDelay);
            } else {
                switchBusy = 0;
            }
        }
    };

    /**
     * Same two-phase flow as videoSwitch, but driving DataVideo.sVideo. The UI is told to
     * start the camera only after the input is set.
     */
    public static final Runnable camDvpSwitch = new Runnable() {
        @Override
        public synchronized void run() {
            if (videoPort == 0) { // 开启视频
                switchBusy = 0;
                videoPort = pendingVideoPort;
                if (videoPort != 0) {
                    Print.screenMsg("打开视频 " + videoPort
                            + " mirror: " + DataMain.sBackcarMirror
                            + " time:" + SystemClock.uptimeMillis());
                    if (DataChip.getChipId() == 4) {
                        // The mirror property is "true" only for port 1 with mirror on. Every
                        // other port is forced to "false".
                        ToolkitApp.setSystemProperty("sys_graphic.cam_dvp.mirror", DataMain.sBackcarMirror != 0 && videoPort == 1 ? "true" : "false");
                    }
                    // 实施进行切换
                    DataVideo.sVideo.openVideo(videoPort);
                    // Parameters are applied after openVideo, and sIsVideoOn is set only after
                    // both calls return.
                    DataVideo.sVideo.videoParameters(videoPort);
                    DataVideo.sIsVideoOn = true;

                    // Any earlier pending notify is removed first, so rapid switches produce one
                    // UI notification, and it reports the port open when it runs.
                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), getCameraOpenNotify());
                    // Model 24 waits 500 ms before notifying the UI, others 200 ms.
                    if (DataChip.getPlatformId() == 24) {
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), getCameraOpenNotify(), 500L);
                    } else {
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), getCameraOpenNotify(), 200L);
                    }
                    switchTimer.reset();
                }
                return;
            }

            // 尝试关闭视频
            videoPort = 0;
            Print.screenMsg("关闭视频 " + videoPort + " time:" + SystemClock.uptimeMillis());
            // The current stream is stopped before the input is set to 0.
            DataVideo.sVideo.closeVideo();
            // 实施进行切换
            DataVideo.sVideo.videoParameters(videoPort);
            switchTimer.reset();
            DataVideo.sIsVideoOn = false;
            if (pendingVideoPort != 0) { // 尝试继续去开一个
                // Command 68 with 0 asks the UI to release the camera. The next open is retried
                // after 500 ms to give it time.
                HandlerMain.update(68, 0, 0);
                ObjApp.getMsgView().log("通知UI释放CAMERA");
                Log.d("video", "通知UI释放CAMERA");

                // Uses a fixed 500 ms rather than retryDelay, so changing retryDelay doesn't
                // affect this path.
                HandlerNotRemove.getInstance().postDelayed(getCamDvpSwitch(), 500L);
            } else {
                switchBusy = 0;
            }
        }
    };

    /**
     * Same flow as camDvpSwitch for chips 5 and 7. The cvbs mirror property is "1" only for port 1
     * with mirror on.
     */
    public static final Runnable cvbsSwitch = new Runnable() {
        @Override
        public synchronized void run() {
            if (videoPort == 0) { // 开启视频
                switchBusy = 0;
                videoPort = pendingVideoPort;
                if (videoPort != 0) {
                    Print.screenMsg("打开视频 " + videoPort
                            + " mirror: " + DataMain.sBackcarMirror
                            + " time:" + SystemClock.uptimeMillis());
                    if (DataChip.getChipId() == 5 || DataChip.getChipId() == 7) {
                        ToolkitApp.setSystemProperty("sys.fyt.cvbs.mirror", DataMain.sBackcarMirror != 0 && videoPort == 1 ? "1" : "0");
                    }
                    // 实施进行切换
                    DataVideo.sVideo.openVideo(videoPort);
                    DataVideo.sVideo.videoParameters(videoPort);
                    DataVideo.sIsVideoOn = true;

                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), getCameraOpenNotify());
                    // The UI is notified after 300 ms, between the DVP path's 200 and 500 ms.
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), getCameraOpenNotify(), 300L);
                    switchTimer.reset();
                }
                return;
            }

            // 尝试关闭视频
            videoPort = 0;
            Print.screenMsg("关闭视频 " + videoPort + " time:" + SystemClock.uptimeMillis());
            Log.d("video", "关闭视频 " + videoPort + " time:" + SystemClock.uptimeMillis());
            DataVideo.sVideo.closeVideo();
            // 实施进行切换
            DataVideo.sVideo.videoParameters(videoPort);
            switchTimer.reset();
            DataVideo.sIsVideoOn = false;
            if (pendingVideoPort != 0) { // 尝试继续去开一个
                Log.d("video", "通知UI释放CAMERA,等待UI释放camera");
                HandlerMain.update(68, 0, 0);
                ToolkitPlatform.isCameraReady();
                // The retry delay here is 888 ms, longer than the 500 ms used for DVP.
                HandlerNotRemove.getInstance().postDelayed(getCvbsSwitch(), 888L);
            } else {
                switchBusy = 0;
            }
        }
    };

    /**
     * Reads videoPort when it runs, not when posted. A switch that lands in between reports the
     * newer port.
     */
    public static Runnable cameraOpenNotify = new Runnable() {
        @Override
        public void run() {
            // Command 68 with the port and 1 reports the camera open. It is the counterpart of the
            // 68, 0, 0 release sent before a reopen.
            HandlerMain.update(68, videoPort, 1);
            HandlerMain.update(69, DataMain.camStatus);
            // mVideoOnChannel records the port the UI was told about, which notityToOpenVideo
            // logs.
            DataMain.mVideoOnChannel = videoPort;
            ObjApp.getMsgView().log("通知UI打开CAMERA = " + videoPort + " time = " + SystemClock.uptimeMillis());
            DataVideo.sVideo.refreshVideoParameters();
        }
    };

    /**
     * Only logs its arguments and the current camera state; it changes nothing.
     */
    public static void notityToOpenVideo(int value, int extra2) {
        Log.d("video", "UI控制camera = " + value + " useCamera = " + extra2);
        Log.d("video", "DataMain.mVideoOnChannel = " + DataMain.mVideoOnChannel
                + " 是否有UI等待打开camera = " + DataMain.waitingCamera);
    }

    public static boolean cameraReady = false;

    /**
     * pendingVideoPort is written before the busy check, so a switch already in progress picks up
     * the newest request instead of queuing another run. switchBusy is checked again inside the
     * lock, so two callers that both see 0 post only one runnable.
     */
    public static void scheduleVideoSwitch(int value) {
        // Chips that fail fromChip(3) ignore the request entirely, and pendingVideoPort is not
        // touched.
        if (HandlerChip.fromChip(3)) {
            // videoSwitch is the default. Chips 4 and 6 use the DVP variant, and chips 5 and 7 use
            // the CVBS one.
            Runnable r = videoSwitch;
            if ((DataChip.getChipId() == 4 || DataChip.getChipId() == 6)) {
                r = camDvpSwitch;
            } else if (DataChip.getChipId() == 5 || DataChip.getChipId() == 7) {
                r = cvbsSwitch;
            }
            ToolkitPlatform.pendingVideoPort = value;
            if (switchBusy == 0) {
                // all switch variants share the lock of videoSwitch
                synchronized (videoSwitch) {
                    if (switchBusy == 0) {
                        switchBusy = 1;
                        // Spaces switches by retryDelay. If unlock reports the interval
                        // met, the switch runs at once. Otherwise it waits for the remainder, e.g.
                        // retryDelay 500 with 200 elapsed posts after 300 ms.
                        if (switchTimer.unlock(retryDelay)) {
                            HandlerNotRemove.getInstance().post(r);
                        } else {
                            // getElapsed is read after unlock has already failed, so a little more
                            // time may have passed. If it reaches retryDelay, the delay is zero or
                            // below, which Handler treats as zero.
                            HandlerNotRemove.getInstance().postDelayed(r, retryDelay - switchTimer.getElapsed());
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on chip 4, and not while boot.car.reverse is 1. The value goes as param0 of JNI
     * command 11.
     */
    public static void setVideoFormat(int value) {
        if (DataChip.getChipId() == 4) {
            if (SystemProperties.getInt("boot.car.reverse", 0) != 1) {
                Bundle bundle = new Bundle();
                bundle.putInt("param0", value);
                SyuJniNative.getInstance().syu_jni_command(11, bundle, null);
            }
        }
    }

    public static void setFmAntenna(int value) {
        if (HandlerChip.fromChip(4)) {
            ToolsJni.cmd_50_fm_ant_en(value);
        }
    }

    /**
     * Only 0 (48000 Hz) and 1 (44100 Hz) are sent. Other values are ignored.
     */
    public static void armBand(int value) {
        if (DataChip.getChipId() == 6) {
            Bundle bundle = new Bundle();
            int rate = 0;
            if (value == 0) {
                rate = 48000;
            } else if (value == 1) {
                rate = 44100;
            }
            if (rate != 0) {
                bundle.putInt("param0", rate);
                SyuJniNative.getInstance().syu_jni_command(35, bundle, null);
            }
        }
    }

    public static int gtsqlConfig = -1;

    /**
     * -1 means not yet probed. The node's existence is checked once and cached.
     */
    public static int getGtsqlConfig() {
        if (gtsqlConfig == -1) {
            File device = new File("/proc/gtsql_config"); //标记配置节点文件
            if (device.exists()) {
                gtsqlConfig = 1;
            } else {
                gtsqlConfig = 0;
            }
        }
        return gtsqlConfig;
    }

    /**
     * Chip 1 writes only when the current value differs.
     */
    public static void setCarImage(int value) {
        if (DataChip.getChipId() == 1) {
            if (ControlNative.getInstance().fyt_car_image_get_on() != value) {
                ControlNative.getInstance().fyt_car_image_set_on(value);
            }
        } else if (DataChip.getChipId() == 3) {
            // Chip 3 sends the value with command 0x0B, the same command videoSwitch uses for the
            // mirror byte.
            ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x0B, (byte) value}, 2);
        } else if (HandlerChip.fromChip(4)) {
            ToolsJni.cmd_1_backcarMirror(value);
        }
    }

    /**
     * The last mute value sent, -1 before any. muteAmp compares against it.
     */
    public static int sMuteAmp = -1;

    public static void clearUpdate() {
        if (DataChip.getChipId() == 1) {
            ControlNative.getInstance().fyt_update_clear();
        }
    }

    /**
     * Chips other than 1 always report 0.
     */
    public static int getUpdateStatus() {
        if (DataChip.getChipId() == 1) {
            return ControlNative.getInstance().fyt_update_get();
        }
        return 0;
    }

    /**
     * Chip 4 with the amp disabled forces 0. The starting state of -1 makes the first call always
     * reach the hardware. After that, only changes are sent. Chip 5 gets the inverted value.
     */
    public static void muteAmp(int value) {
        if (DataChip.getChipId() == 4) {
            if (DataSound.sAmp == 0) {
                value = 0;
            }
        }
        Log.e("soundMute", "  >>>>>>>>>>>>>>>>>>>>>>   muteAmp  sMuteAmp: " + sMuteAmp + "    value: " + value);
        Log.e("mute", "  >>>>>>>>>>>>>>>>>>>>>>   muteAmp  sMuteAmp: " + sMuteAmp + "    value: " + value);
        // The comparison uses the value after the chip 4 override, so a forced 0 with sAmp off is
        // deduplicated like any other value.
        if (sMuteAmp != value) {
            sMuteAmp = value;
            if (DataChip.getChipId() == 3) {
                ControlNative.getInstance().fytMuteAMP(sMuteAmp);
            } else if (DataChip.getChipId() == 4) {
                ToolsJni.cmd_6_mute_amp(sMuteAmp);
            } else if (DataChip.getChipId() == 5) {
                // Example for chip 5: a mute of 1 sends 0, and any other value sends 1.
                ToolsJni.cmd_6_mute_amp(sMuteAmp != 1 ? 1 : 0);
            } else {
                ToolsJni.cmd_6_mute_amp(sMuteAmp);
                // The default branch sends to both the JNI call and AmpManager, which receives
                // true only for 1.
                AmpManager.instance.setMute(sMuteAmp == 1);
            }
        }
    }

    public static void mix8288(int value) {
        ToolsJni.cmd_2_soundMix(value);
    }

    /**
     * The last value applied, -1 before any. Both chip branches share it.
     */
    public static int ledState = -1;

    /**
     * The starting state of -1 makes the first call always apply. Turning on restores the stored
     * colour rather than a fixed one. Mode 12 is never touched.
     */
    public static void updateLedColor(int value) {
        if (!HandlerChip.isChip(12)) {
            if (ledState != value) {
                // The value is recorded before the chip branches. On a chip matching neither
                // branch it is still stored, and later repeats are skipped with nothing sent.
                ledState = value;
                if (HandlerChip.fromChip(4)) {
                    if (value != 0) {
                        ToolsJni.cmd_16_set_led_colors(ToolsJni.cmd_17_get_led_colors(), 0);
                    } else {
                        ToolsJni.cmd_16_set_led_colors(0, 0);
                    }
                } else if (HandlerChip.fromChip(3)) {
                    if (value != 0) {
                        ControlNative.getInstance().fytSetLedColor(ControlNative.getInstance().fyt_multicolour_light_read());
                    } else {
                        ControlNative.getInstance().fytSetLedColor(0);
                    }
                }
            }
        }
    }

    public static void requestVehicleData() {
        if (DataChip.getChipId() == 3) {
            ControlNative.getInstance().fyt_vehicle_write(new byte[]{0x01, 0x05}, 2);
        }
    }

    public static byte[] readVehicleData() {
        if (DataChip.getChipId() == 3) {
            return ControlNative.getInstance().fyt_vehicle_read();
        }
        // Other chips get null, so callers must handle it.
        return null;
    }

    public static void setBackcarType(int value) {
        if (HandlerChip.fromChip(4)) {
            ToolsJni.cmd_14_set_backcar_type(value);
        }
    }

    public static float getCpuTemp() {
        ModeHandler handler = DataChip.sChip;
        // Returns 0.0 when DataChip.sChip is not a Chip, which includes when it is null.
        return handler instanceof Chip ? ((Chip) handler).cpuTemp() : 0.0F;
    }

    /**
     * Chip 4 reads thermal_zone index+1, while the generic path reads zone index. Chips 6 and 12
     * read a single node whatever the index. It returns -1 when no branch applies.
     */
    public static float readTemperature(int index) {
        if (DataChip.getChipId() == 4) {
            return readSysFloat("/sys/class/thermal/thermal_zone" + (index + 1) + "/temp");
        }
        if (DataChip.getChipId() == 6) {
            return readSysFloat(String.format(Locale.US, "/sys/rockchip_thermal/temp"));
        }
        if (DataChip.getChipId() == 12) {
            // 温度文件
            return readSysFloat("/sys/devices/virtual/mstar/msys/TEMP_R");
        }
        if (HandlerChip.fromChip(5)) {
            return readSysFloat("/sys/class/thermal/thermal_zone" + index + "/temp");
        }
        return -1;
    }


    /**
     * Returns 0xFF when not chip 3, on any read error, or when fewer than 2 bytes are read.
     * Otherwise it returns the first character as a digit, e.g. '1' gives 1.
     */
    public static int readLcdcState() {
        FileInputStream fis = null;
        int result = 0xFF;
        if (DataChip.getChipId() == 3) {
            try {
                fis = new FileInputStream("/sys/fytver/TurnOffLcdc");
                byte[] buffer = new byte[2];
                if (fis.read(buffer, 0, 2) == 2) {
                    // Only the first byte is used, but two bytes must be read, so a one-byte file
                    // gives 0xFF.
                    result = buffer[0] - '0';
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Chip 3: if the state node can't be read (0xFF), the value is written blindly. Otherwise it
     * is written only when the node differs from the request, then re-read, and the call repeats
     * until the node matches.
     */
    public static void setLcdcOff(int value) {
        // Does nothing unless sCutAccTurnOffLcdc is non-zero.
        if (DataMain.sCutAccTurnOffLcdc != 0) {
            if (DataChip.getChipId() == 3) {
                if (readLcdcState() == 0xFF) {
                    ControlNative.getInstance().fytTurnOffLcdc(value);
                } else if (value != 0) {
                    if (readLcdcState() != 0) {
                        ControlNative.getInstance().fytTurnOffLcdc(value);
                        if (readLcdcState() != 0) {
                            setLcdcOff(1);
                        }
                    }
                } else if (readLcdcState() == 0) {
                    ControlNative.getInstance().fytTurnOffLcdc(value);
                    if (readLcdcState() == 0) {
                        setLcdcOff(0);
                    }
                }
            } else if (HandlerChip.fromChip(4)) {
                Log.e("Qin", "======================>> closeDoor  value: " + value);
                ToolsJni.cmd_5_turnoff_lcdc(value);
            }
        }
    }

    /**
     * Accepts either a bare integer or a "label:value" line, e.g. "temp:45000" gives 45000. The
     * raw number is returned unscaled. Any failure gives -1, which can't be told apart from a real
     * reading of -1.
     */
    public static float readSysFloat(String path) {
        FileInputStream fis = null;
        BufferedReader br = null;
        int result = -1;
        try {
            fis = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(fis));
            // Only the first line is read.
            String line = br.readLine();
            if (line != null) {
                if (!line.contains(":")) {
                    result = Integer.parseInt(line.trim());
                } else {
                    String[] split = line.split(":");
                    if (split != null && split.length > 1) {
                        // The text after the first colon is parsed untrimmed, so "temp: 45000"
                        // fails and gives -1, and "a:5:b" gives 5.
                        result = Integer.parseInt(split[1]);
                    }
                }
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result != -1 ? (float) result : -1f;
    }

    /**
     * The maximum starts at 0, so failed reads (-1) never win. If every read fails, the result is
     * 0. A maxCores of 0 or below uses the processor count.
     */
    public static float getMaxTemperature(int maxCores) {
        if (maxCores <= 0) {
            maxCores = Runtime.getRuntime().availableProcessors();
        }
        float temperature = 0;
        // Example: reads of 41000, -1 and 45000 give 45000. The result keeps readTemperature's
        // unscaled units.
        for (int i = 0; i < maxCores; i++) {
            float f = readTemperature(i);
            temperature = Math.max(temperature, f);
        }
        return temperature;
    }

    /**
     * Off chip 1 this blocks the caller for 24 hours (86400000 ms) and returns 0, so it belongs on
     * its own thread.
     */
    public static int getLightOffTimeout() {
        if (DataChip.getChipId() == 1) {
            // On chip 1, the native call's return value is passed straight through.
            return ControlNative.getInstance().fyt_lightoff_timeout_listen();
        } else {
            ToolkitApp.threadSleep(86400000L);
        }
        return 0;
    }

    /**
     * Reports 1 only on chip 4 without fixed Wi-Fi and with a SIM state other than empty or
     * ABSENT. When ro.fixed.wifi is set, it alone decides fixed Wi-Fi. Otherwise
     * persist.modem.disable decides.
     */
    public static int checkSimState() {
        // The SIM state is read for every chip but used only on chip 4.
        String sim = SystemProperties.get("gsm.sim.state");
        if (DataChip.getChipId() == 4) {
            String fixedWifi = SystemProperties.get("ro.fixed.wifi", "");
            boolean isFixedWifi = TextUtils.isEmpty(fixedWifi) ? "true".equals(SystemProperties.get("persist.modem.disable", "false"))
                    : "1".equals(SystemProperties.get("ro.fixed.wifi", ""));
            if (!isFixedWifi) {
                return TextUtils.isEmpty(sim) || "ABSENT".equals(sim) ? 0 : 1;
            }
        }
        return 0;
    }

    /**
     * Chip 3 returns the first byte of the vehicle read, sign-extended. An empty or null read
     * gives 0.
     */
    public static int tvSignal() {
        // Chip 1 asks the native layer on platform 1. On platform 3 it checks the display
        // descriptor, but only when sFdTvSignal is positive. Other chip 1 cases give 0.
        if (DataChip.getChipId() == 1) {
            if (DataChip.getPlatformId() == 1) {
                return ControlNative.getInstance().fyt_get8288_signal();
            }
            if (DataChip.getPlatformId() == 3) {
                if (DataTv.sFdTvSignal > 0) {
                    return Util.isDisplayReady(DataTv.sFdTvSignal, 3) ? 1 : 0;
                }
            }
        } else if (DataChip.getChipId() == 3) {
            byte[] data = ControlNative.getInstance().fyt_vehicle_read();
            if (data != null && data.length >= 1) {
                return data[0];
            }
        } else if (HandlerChip.fromChip(4)) {
            // Chips passing fromChip(4) report DataMain.camStatus directly.
            return DataMain.camStatus;
        }
        return 0;
    }

    /**
     * Gives 1 when control 1 reads 0. The property is written only when it changes.
     */
    public static int updateTouchCali() {
        int ret = 0;
        int caliConfig = ToolkitPlatform.getGtsqlConfig();
        // Skipped when the config node is absent, returning 0 without touching the property.
        if (caliConfig != 0) {
            TouchNative tn = TouchNative.me();
            ret = tn.native_get_control(1) == 0 ? 1 : 0;
            // Comparing first avoids a write on every call. For example, control 1 reading 0 while
            // sys.need.cali is already 1 writes nothing.
            if (SystemProperties.getInt("sys.need.cali", 0) != ret) {
                SystemProperties.set("sys.need.cali", "" + ret);
            }
        }
        return ret;
    }

    /**
     * Model 9 treats rotation 0 or 180 as portrait, the reverse of the other chip 3/4 models.
     */
    public static boolean isScreenPort() {
        // For chips other than 3 and 4, platform 5 reads ro.build.portrait_screen. Otherwise only
        // chips passing fromChip(7) can report true, taken from the current configuration
        // orientation.
        if (DataChip.getChipId() != 3 && DataChip.getChipId() != 4) {
            if (DataChip.isPlatform(5)) {
                return SystemProperties.getBoolean("ro.build.portrait_screen", false);
            }
            return HandlerChip.fromChip(7)
                    && App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        } else if (DataChip.getPlatformId() == 9) {
            return SystemProperties.get("ro.sf.hwrotation", "0").equals("0")
                    || SystemProperties.get("ro.sf.hwrotation", "0").equals("180");
        } else {
            // Other chip 3 and 4 platforms treat a hardware rotation of 90 or 270, or the
            // screen_port property set to 1, as portrait.
            return SystemProperties.get("ro.sf.hwrotation", "0").equals("90")
                    || SystemProperties.get("ro.sf.hwrotation", "0").equals("270")
                    || SystemProperties.get("ro.fyt.screen_port", "0").equals("1");
        }
    }

    /**
     * The lock is created and acquired at most once, and released only if held.
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
     */
    @SuppressLint("InvalidWakeLockTag")
    public static void setWakeLock(int value) {
        if (HandlerChip.fromChip(4)) {
            if (value != 0) {
                ToolkitDev.flush();
                // set lock
                if (wakeLock == null) {
                    wakeLock = ObjApp.getPowerManager().newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.valdetra.ms");
                    // Acquired without a timeout, so it stays held until setWakeLock(0).
                    wakeLock.acquire();
                    if (DataChip.getChipId() == 4) {
                        // OTG mode 0 is set only when the lock is newly created, not on repeated
                        // calls.
                        CanDriver.setOtgMode(0);
                    }
                }
            } else {
                // release lock
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                    int ampEnabled = DataSound.sAmp;
                }
            }
        }
    }

    /**
     * Runs once per second. The countdown is clamped at 0 before decrementing, so once it runs out
     * setState(1) fires on every tick while mcuOn is 1. For example, a countdown of 2 fires on the
     * third tick and every tick after.
     */
    public static Runnable soundCheckTask = new Runnable() {
        @Override
        public void run() {
            // Ticks while sMcuOn is not 1 leave countdown untouched, which pauses it.
            if (DataMain.sMcuOn == 1) {
                if (DataMain.countdown < 0) {
                    DataMain.countdown = 0;
                }
                if (DataMain.countdown == 0) {
                    HandlerMain.setState(1);
                }
                DataMain.countdown--;
            }
        }
    };
    /**
     * The guard for registerSoundCheck. Nothing in this class resets it or removes the task, so
     * the task stays on the 1 s timer for the life of the process.
     */
    public static boolean soundListenerAdded = false;

    /**
     * The flag keeps the task from being added to the 1 s timer more than once.
     */
    public static void registerSoundCheck() {
        if (!soundListenerAdded) {
            soundListenerAdded = true;
            Tick.$1S.addTick(soundCheckTask);
        }
    }

    /**
     * Accessors for the shared runnables. The switch code uses them to repost itself and to remove
     * or post the camera notify.
     */
    public static Runnable getVideoSwitch() {
        return videoSwitch;
    }

    public static Runnable getCameraOpenNotify() {
        return cameraOpenNotify;
    }

    public static Runnable getCamDvpSwitch() {
        return camDvpSwitch;
    }

    public static boolean isCameraReady() {
        return cameraReady;
    }

    public static Runnable getCvbsSwitch() {
        return cvbsSwitch;
    }
}
