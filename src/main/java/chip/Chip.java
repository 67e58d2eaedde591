/*
 * Bridges kernel uevents, MCU memory and the app's notify events to the video, audio, radio and
 * system-setting code of one board. The constructor registers uevent patterns, reads the platform
 * property, runs the initConfig hook, creates memStore and the imageH handler thread, then runs
 * onInit. start and stop attach and detach the class's Runnables on shared NotifyEvents, and once
 * takeOverCheck finds boot-time reversing finished, onTakeOver adds the image, sleep/wake and
 * reversing callbacks. A reversing uevent passes through applayReversingFlag, a delayed
 * ReversingFlagSync on imageH, reversingNotifier and postReversing to applyReversing.
 * syncMcuMemory reconciles MCU memory blocks with local copies and installs listeners that write
 * later setting changes back, and the HAL methods cache one Serial, SerialPlugin and Protocol per
 * device path.
 */
package chip;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import app.App;

import module.sound.DataSound;
import module.sound.HandlerSound;

import base.Configure;

import module.canbus.EventCanbus;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;

import com.valdetra.jni.ToolsJni;

import core.Channels;
import core.FmState;
import core.ModeEvents;
import app.ObjApp;
import app.ToolkitApp;

import data.DataEvents;
import module.main.EventMain;
import module.main.DataMain;
import data.DataSetter;
import module.main.HandlerMain;
import module.main.ModuleMain;

import decoder.DecoderManager;

import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import store.HandlerStore;

import util.log.FileUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import dev.ToolkitDev;

import module.sound.AudioDevice;
import module.sound.C2313;
import module.sound.C32107;
import module.sound.C32107S;
import module.sound.C3702;
import module.sound.C7729;
import module.sound.C8288;
import module.sound.StandardDevice;

import app.control2.ModeHandler;

import protocol.Protocol;

import module.radio.EventRadio;
import module.radio.DataRadio;
import module.radio.HandlerRadio;

import reset.ResetHolder;

import base.Serial;
import plugins.devs.SerialPlugin;

import sleep.SleepControl;

import util.ChannelListener;
import util.INotify;
import util.Print;
import util.JumpPage;
import util.Utils;
import util.IoControl;
import util.HandlerUI;
import util.ToolkitMath;
import util.SharedPreferencesUtils;
import util.NotifyEvent;
import util.SourceManager;
import util.StartupTask;
import util.log.LogType;

import module.video.DataVideo;
import module.video.VideoBase;
import video.VideoController;

/**
 * Base board object. Subclasses override hooks such as initConfig, onInit, interceptEvent,
 * configAudioDevice, configVideoChip, isExtended and onFmModeChanged, and may change the default
 * paths and addresses below. Most state is public and is read together with the static Data*
 * classes.
 */
@SuppressLint("NewApi")
public class Chip extends UEventObserver implements ModeHandler, ChannelListener
{
    /** 倒车标志同步延时 */
    public static int reversingDelay = 300;
    /**
     * Set by playNotificationSound, which builds a new MediaPlayer on every call and stores it
     * here.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Target video id for sendVideoCommands, which sends nothing while this is null.
     */
    public Integer currentVideo = null;
    /**
     * Default device paths read back by the getters further down: i2cPath by getImageDevPath,
     * videoI2cPath by getAudioDevPath, auxSerial by getPlusginDevPath, extraSerial by
     * getCanbusDevPath and tripSerial by getDebugPath.
     */
    public String i2cPath = "/dev/i2c-0";
    public String videoI2cPath = "/dev/i2c-4";
    public String mcuSerial = "/dev/ttyS1";
    public String consoleSerial = "/dev/ttyS0";
    public String auxSerial = "/dev/ttyS1";
    /**
     * Defaults to the empty string, so getCanbusDevPath returns "" unless something assigns a
     * path.
     */
    public String extraSerial = "";
    public String spareSerial = "/dev/ttyS2";
    public String tripSerial = "/dev/ttyS1";
    /**
     * Returned unchanged by getVideoIc.
     */
    public String chipId = "2850";
    /** 平台 */
    public String platform = "";
    /**
     * When false, wakeNotify skips the notification sound but still runs its delayed mute
     * re-check.
     */
    public boolean playSound = true;
    /**
     * Chooses the route in fanSwitch: true sends an MCU command and false uses the JNI fan call.
     * It is set through setMcuForFanSwitch.
     */
    public boolean fanByMcu = false;

    /**
     * All three maps are keyed by device path. getSerialPort fills serialPorts lazily, and
     * findOrCreateSerialPlugin and getProtocol build on the same cached Serial, so a plugin and a
     * protocol on one path share one port object.
     */
    public HashMap<String, Serial> serialPorts = new HashMap<String, Serial>();
    public HashMap<String, SerialPlugin> serialPlugins = new HashMap<String, SerialPlugin>();
    public HashMap<String, Protocol> protocols = new HashMap<String, Protocol>();

    /**
     * getSlaveOfImage returns i2cAddress, and getRate returns videoI2cAddress whatever index it is
     * given.
     */
    public int i2cAddress = 68, videoI2cAddress = 64;
    
    /**
     * Both stay null until startExtraThread runs. The reverse-exit backlight restore in onUEvent
     * posts to extraHandler, so that thread must be started first.
     */
    public Handler extraHandler = null;
    public Looper extraLooper = null;
    
    /** 倒车 标志位 */
    public int reversingFlag = 0;
    /**
     * Fired by ReversingFlagSync only when the committed reversingFlag changes; onTakeOver adds
     * postReversing to it.
     */
    public NotifyEvent reversingNotifier = new NotifyEvent();
    /** Canbus协商 */
    public int canbusValue = 0;
    /**
     * Set by setAmpOn. While false, setting reversing bit 0x1 in applayReversingFlag is delayed by
     * reversingDelay milliseconds.
     */
    public boolean ampOn = true;
    /**
     * One shared instance, so imageH.removeCallbacks in applayReversingFlag can cancel a pending
     * commit before it posts the new value.
     */
    public ReversingFlagSync reversingFlagSync = new ReversingFlagSync();
    public DeviceManager deviceManager = null;
    /**
     * App id (3, 7 or 8) recorded when a TA event opens the radio, so that the TA exit can reopen
     * the matching player; 0 means none. It is cleared by the exit handler or by taSourceCheck.
     */
    public int taSource = 0;
    /**
     * Whether the radio channel was already active when TA began. When true, the TA exit does not
     * restore the previous source.
     */
    public boolean taChannelActive = false;

    /**
     * Fan temperature pair returned by getTempsOffanCtl; the constructor assigns the same {85, 90}
     * again.
     */
    public int[] tempsOffanCtl = new int[] { 85, 90 };
    
    /**
     * Passed to IoControl.readValue by cpuTemp; it stays -1 until something sets it.
     */
    public int sensorIndex = -1;
    public boolean extraMode = false;
    /** Board values the subclasses set (Ch7026Chip, HeadsetScreenChip, CameraChipConfig, VideoBoardDevice, S7731); no file of the tree reads them but skipReverse. */
    public int mcuChannel;
    public int cameraChannel;
    public int[] videoChannels;
    public int[] paramTable;
    public int sensorConfig;
    public int sensorConfigDefault;
    public boolean skipReverse = false;
    public boolean sleepEnabled = true;
    public boolean configured;
    public String modelSuffix;

    /**
     * Edge detector. Any nonzero bit in reversingFlag counts as reversing, and applyReversing runs
     * only when that boolean differs from the last one applied. lastState starts false, so a first
     * run with flag 0 does nothing. A change from 0 to 1 calls applyReversing(true), and a later
     * change from 1 to 3 does not call it again.
     */
    public final Runnable postReversing = new Runnable()
    {
        boolean lastState = false;

        @Override
        public void run()
        {
            boolean flag = reversingFlag != 0;
            if (lastState != flag)
            {
                lastState = flag;
                Log.e("chip", "========== postReversing: ");
                applyReversing(lastState);
            }
        }
    };
    
    /**
     * Turns IO 9 off when the MCU goes off or the unit sleeps, and back on when both return, but
     * only if it was on before. value is 1 only when sMcuOn and sSleepWakeup are both 1, and last
     * starts at -1, so the first run always evaluates. Example: with sAmp at 1 the unit sleeps, so
     * saved becomes 1 and IO 9 is set to 0; on wake IO 9 is set to 1 and saved returns to -1. If
     * sAmp was 0 at sleep, nothing is restored.
     */
    public final Runnable ampIoSync = new Runnable()
    {
        int saved = -1;
        int last = -1;
        @Override
        public void run()
        {
            int value = (DataMain.sMcuOn == 1 && DataMain.sSleepWakeup == 1) ? 1 : 0;
            if (last != value)
            {
                last = value;
                if (value == 1)
                {
                    if (saved > 0)
                    {
                        // 恢复之前关闭的 IO
                        ToolsJni.cmd_251_Normal_Io_Set(9, 1);
                        saved = -1;
                    }
                }
                else if (DataSound.sAmp == 1)
                {
                    // 保存状态，并关闭
                    saved = DataSound.sAmp;
                    ToolsJni.cmd_251_Normal_Io_Set(9, 0);
                }
            }
        }
    };
    
    /**
     * Applies the same save-and-restore pattern as ampIoSync to radio power. A drop of MCU-on or
     * wake powers the radio off only if it was on, and the matching rise powers it back on only in
     * that case. start registers it on the MCU-on and sleep/wake events only when
     * HandlerStore.fromAndroid(0xC6) holds.
     */
    public final Runnable radioPowerSync = new Runnable()
    {
        int saved = -1;
        int last = -1;

        @Override
        public void run()
        {
            int value = (DataMain.sMcuOn == 1 && DataMain.sSleepWakeup == 1) ? 1 : 0;
            if (last != value)
            {
                last = value;
                if (value == 1)
                {
                    if (saved > 0)
                    {
                        // 恢复之前关闭的状态
                        HandlerRadio.power(1);
                        saved = -1;
                    }
                }
                else if (DataRadio.sPowerOn == 1)
                {
                    // 保存状态，并关闭
                    saved = DataRadio.sPowerOn;
                    HandlerRadio.power(0);
                }
            }
        }
    };
    
    /**
     * Runs on each app-id notification. lastApp holds the app id from the previous notification,
     * so a pending TA source, taChannelActive and the TA system property are cleared on the first
     * notification after the app id was 1. Example: app ids 1 then 3 with taSource 7 clear it on
     * the second notification.
     */
    public final Runnable taSourceCheck = new Runnable()
    {
        int lastApp = 0;
        @Override
        public void run()
        {
            if (taSource > 0 && lastApp == 1)
            {
                taChannelActive = false;
                taSource = 0;
                // 清除Ta
                Utils.writeSystemProperties("sys.syu.radio.ta", "false");
            }
            lastApp = DataMain.sCurrentApp;
        }
    };
    
    /** 图像检测线程 Looper */
    public Looper imageLooper = null;
    /** 用来检测图片恢复相关 */
    public Handler imageH = null;
    /** 倒车接管完成 */
    public AtomicBoolean reversingTakeOver = new AtomicBoolean(false);
    
    /**
     * Re-evaluated on each radio-type notification. For module ids 0 and 1, sound map entry 1 is
     * set to 0. For any other id the persisted FM property decides, and any value other than 1
     * means internal. onFmModeChanged is told first. In internal mode, entry 1 of APP_ID_MAP_SB
     * becomes 6 and channel 1 of the audio device is routed to an input chosen by the device's
     * concrete class. With no AudioDevice instance it returns after the map update, and a device
     * class not listed gets no routing change.
     */
    public final Runnable externalFmCheck = new Runnable()
    {
        @Override
        public void run()
        {
            if (DataRadio.sModuleId != 1 && DataRadio.sModuleId != 0)
            {
                boolean internal = SystemProperties.getInt("persist.fyt.externalfm", 0) != 1;
                onFmModeChanged(internal);
                if (internal)
                {
                    DataSound.APP_ID_MAP_SB[1] = 6;
                    AudioDevice dev = AudioDevice.getInstance();
                    if (dev == null)
                    {
                        return;
                    }
                    else if (dev instanceof C32107 || dev instanceof C32107S)
                    {
                        dev.setAudioChannel(1, C32107.CHANNEL.MUSIC.value);
                    }
                    else if (dev instanceof StandardDevice)
                    {
                        dev.setAudioChannel(1, 15);
                    }
                    else if (dev instanceof C3702)
                    {
                        dev.setAudioChannel(1, C3702.CHANNEL.E2.value);
                    }
                    else if (dev instanceof C2313)
                    {
                        dev.setAudioChannel(1, C2313.CHANNEL.IN1.value);
                    }
                    else if (dev instanceof C8288)
                    {
                        dev.setAudioChannel(1, C8288.CHANNLE.GUSB.value);
                    }
                    else if (dev instanceof C7729)
                    {
                        dev.setAudioChannel(1, C7729.CHANNEL.IN5.value);
                    }
                }
                else
                {
                    DataSound.APP_ID_MAP_SB[1] = 0;
                }
            }
            else
            {
                DataSound.APP_ID_MAP_SB[1] = 0;
            }
        }
    };
    
    public Runnable rdsClear = new Runnable()
    {
        @Override
        public void run()
        {
            if (DataMain.sRadioReady == 1)
            {
                // 清除 RDS 消息缓存
                FileUtils.deleteFile("/cache/radio/.rdsmsg");
                // When the radio is ready, deletes the cached RDS message file and copies
                // sRdsPending into sRdsFlag inside the call. It then passes mute id 32 and whether
                // that value is positive. Example: sRdsPending 1 sets sRdsFlag to 1 and passes
                // true; 0 sets it to 0 and passes false.
                HandlerSound.muteHandle(32, (DataMain.sRdsFlag = DataMain.sRdsPending) > 0);
            }
        }
    };
    
    /**
     * start registers this on the sleep/wake, power-on and mode-change events. When fast boot is
     * on and the unit is both awake and powered, it waits 2 s on imageH, optionally plays the
     * sound, then waits 2.5 s more on the UI handler and re-evaluates the same three conditions
     * for mute id 1. A sleep or power-off during those 4.5 s therefore leads to passing true. In
     * the else branch the expression is always true, because the failed condition that chose that
     * branch makes it so.
     */
    public Runnable wakeNotify = new Runnable()
    {
        @Override
        public void run()
        {
            if (DataMain.fastBoot && DataMain.sSleepWakeup == 1 && DataMain.sPowerOn == 1)
            {
                imageH.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (playSound)
                        {
                            //播放提示音
                            playNotificationSound();
                        }
                        HandlerUI.getInstance().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                HandlerSound.muteHandle(1, !DataMain.fastBoot || DataMain.sSleepWakeup != 1 || DataMain.sPowerOn != 1);
                            }
                        }, 2500);
                    }
                }, 2000);
            }
            else
            {
                HandlerSound.muteHandle(1, !DataMain.fastBoot || DataMain.sSleepWakeup != 1 || DataMain.sPowerOn != 1);
            }
        }
    };
    
    /**
     * Polls every 200 ms on imageH while fast boot is on and takeover has not happened. Calling
     * removeCallbacks first keeps a run triggered by a mode change from starting a second polling
     * chain. Once the boot reverse status and sReverseState are both 0, one pass writes "2" to
     * sys.car.reverse and a later pass, seeing "2", calls onTakeOver. That pass still reposts, and
     * the next run finds reversingTakeOver set and stops polling.
     */
    public Runnable takeOverCheck = new Runnable()
    {
        @Override
        public void run()
        {
            if(!DataMain.fastBoot ){
                return ;
            }
            if (imageH != null)
            {
                imageH.removeCallbacks(this);
            }
            Log.e("chip", "    =======>>>  reversingTakeOver =  " + reversingTakeOver
                    + "     state:   " + ToolsJni.cmd_32_get_boot_reverse_status());
            if (!reversingTakeOver.get())
            {
                if (ToolsJni.cmd_32_get_boot_reverse_status() == 0 && DataMain.sReverseState == 0)
                {
                    if (!Utils.getPropForString("sys.car.reverse", "0").equals("2"))
                    {
                        Utils.writeSystemProperties("sys.car.reverse", "2");
                    }
                    else
                    {
                        onTakeOver();
                    }
                }
                if (imageH != null)
                {
                    imageH.postDelayed(this, 200);
                }
            }
        }
    };
    
    /** 将图片通道恢复到 当前播放的图片通道 */
    public Runnable startCheck = new Runnable()
    {
        // synchronized on the Runnable, so runs fired from different threads execute one at a
        // time.
        @Override
        public synchronized void run()
        {
            Log.e("chip",
                    "   ==========>>>    startCheck    00  reversingTakeOver :  " + reversingTakeOver
                            + "    DataMain.sHostBackcar =  " + DataMain.sHostBackcar);
            Log.e("chip",
                    "   ==========>>>    startCheck    00   DataMain.sVideoId : " + DataMain.sVideoId
                            + " DataMain.sMcuOn: " + DataMain.sMcuOn + " DataMain.sWhat: " + DataMain.sWhat);

            // Does nothing until onTakeOver has set reversingTakeOver.
            if (!reversingTakeOver.get())
            {
                return;
            }

            boolean host_backcar = DataMain.sHostBackcar != 0;
            // An enabled DeviceManager handles the channel alone. A zero sWhat takes sVideoId,
            // both values go to openVideo, and sWhat is cleared afterwards. Example: sWhat 0 and
            // sVideoId 3 give openVideo(3, 3), then sWhat returns to 0.
            if (DeviceManager.getManager().isEnable())
            {
                if (DataMain.sWhat == 0 && DataMain.sVideoId != DataMain.sWhat)
                {
                    DataMain.sWhat = DataMain.sVideoId;
                }

                DeviceManager.getManager().openVideo(DataMain.sWhat, DataMain.sVideoId);

                if (DataMain.sWhat != 0)
                {
                    DataMain.sWhat = 0;
                }
                return;
            }

            // Channel rule for the VideoController path: a host back-car signal forces 1;
            // otherwise sVideoId is used when it and sMcuOn are both nonzero, else 0. Example:
            // sHostBackcar 0, sVideoId 2 and sMcuOn 0 give 0, which takes the hide branch.
            int videoChannel =
                    host_backcar ? 1 : ((DataMain.sVideoId != 0 && DataMain.sMcuOn != 0) ? DataMain.sVideoId : 0);
            Log.e("chip", "   ==========>>>    startCheck    00   videoId : " + videoChannel);

            if (DataVideo.sVideo != null && DataVideo.sVideo instanceof VideoController)
            {
                Log.e("chip", "   ==========>>>    startCheck    00 ");
                VideoController control = (VideoController) DataVideo.sVideo;

                // Channel 1 stands for the back camera here. It is replaced by the controller's
                // back-car channel and reported through videoIdCmd before the show logic runs.
                if (videoChannel == 1)
                {
                    Log.e("chip", "   ==========>>>  sync back Car videoChannel    1 ");
                    videoChannel = control.getBackCarChannel();
                    HandlerMain.videoIdCmd(videoChannel, 1);
                }

                if (videoChannel != 0)
                {
                    // The back-car channel is shown again even when it is already current; any
                    // other channel is shown only when it differs from control.current. A
                    // different channel that is not the back-car channel is hidden first, with 20
                    // ms pauses around the mirror property writes.
                    if (videoChannel != control.current
                            || videoChannel == control.getBackCarChannel())
                    {
                        // 之前显示的是其他通道，先关闭
                        if (control.current != 0
                                && control.current != control.getBackCarChannel())
                        {
                            control.hide();
                            ToolkitApp.threadSleep(20);
                        }

                        // Mirroring applies only to the back-car channel while sMirror is set.
                        // Both properties get the same "1" or "0" before show.
                        String value = DataMain.sMirror != 0 && videoChannel == control.getBackCarChannel()
                                ? "1" : "0";
                        Utils.writeSystemProperties("sys.fyt.cvbs.mirror", value);
                        Utils.writeSystemProperties("persist.lsec.cvbs.mirror", value);

                        ToolkitApp.threadSleep(20);
                        // 现在准备要显示 摄像头
                        control.show(videoChannel);
                    }
                    // refresh runs for any nonzero channel, whether or not show was called.
                    control.refresh();
                }
                else
                {
                    // For channel 0, the picture is hidden only once the controller reports that
                    // reversing has ended, and stopReverse is called first. While still reversing,
                    // the back-car channel is hidden and shown again instead.
                    boolean reversing = DataVideo.sVideo != null
                            ? ((VideoController) DataVideo.sVideo).isReversing() : false;
                    Log.e("chip", "   ==========>>>  sync back Car reversing : " + reversing);
                    if (!reversing)
                    {
                        // 仅仅当 倒车信号停止以后， 在通知关闭
                        control.stopReverse();
                        control.hide();
                    }
                    else
                    {
                        // 倒车中
                        control.hide();

                        control.show(control.getBackCarChannel());
                        control.refresh();
                    }
                }
            }
        }
    };
    
    /** 控制图像显示与否 */
    public final Runnable initImage = new Runnable()
    {
        boolean lastState = false;

        @Override
        public void run()
        {
            Log.e("chip",
                    "initImage  DataMain.sSleepWakeup: " + DataMain.sSleepWakeup
                            + " DataMain.sMcuOn : " + DataMain.sMcuOn);
            boolean awake = DataMain.sSleepWakeup != 0;
            // lastState moves only when a branch acts. With no enabled DeviceManager and no
            // VideoController it stays put, so a later run retries the same transition.
            if (awake != lastState)
            {
                // When DeviceManager is enabled it takes the transition: in() on wake, followed by
                // registering startCheck on the video-port request event, and out() on sleep.
                // Otherwise the VideoController gets wakeUp or sleep.
                if (DeviceManager.getManager().isEnable() && awake)
                {
                    DeviceManager.getManager().in();
                    
                    EventMain.NE_VIDEO_PORT_REQUEST.addNotify(startCheck, 1);
                    lastState = awake;
                }
                else if(DeviceManager.getManager().isEnable()){
                    DeviceManager.getManager().out();
                    lastState = awake;
                }
                else
                {
                    VideoBase video = DataVideo.sVideo;
                    if (video != null && video instanceof VideoController)
                    {
                        VideoController control = (VideoController) video;
                        lastState = awake;
                        if (awake)
                        {
                            control.wakeUp();
                        }
                        else
                        {
                            control.sleep();
                        }
                    }
                }
            }
        }
    };

    /**
     * onTakeOver registers this on the sleep/wake event. On sleep it clears the saved third-party
     * player property when that package is no longer installed, turns airplane mode on if
     * sSleepAirplane is 1 and it is off, and turns Bluetooth off through setBluetooth. On wake
     * Bluetooth is turned on, and airplane mode is turned off first when it is set.
     */
    public final Runnable sleepWake = new Runnable()
    {
        @Override
        public void run()
        {
            if (DataMain.sSleepWakeup == 0)
            {
                {// 清除已卸载的第三方播放器
                    String player = SystemProperties.get("persist.sys.syu.thirdplayer","");
                    if(!player.isEmpty()&&!JumpPage.isInstalled(player))
                    {
                        SystemProperties.set("persist.sys.syu.thirdplayer", "");
                    }
                }
                //sleep
                boolean sleepAirplane = DataMain.sSleepAirplane == 1;
                Log.e("wake",
                        "==============================>>>>   1111111     sleepAirplane:"
                                + sleepAirplane);
                // 休眠开启飞行模式
                if (sleepAirplane && !isAirplaneMode())
                {
                    setAirplaneMode(1);
                }
                setBluetooth(false);
            }
            else
            {
                //wake
                Log.e("wake",
                        "==============================>>>>   1111111     time:"
                                + SystemClock.elapsedRealtime());
                if (isAirplaneMode())
                {
                    // Within the first 120 s after boot, the airplane and Bluetooth restore waits
                    // 10 s and is skipped if the unit has slept again meanwhile; later wakes
                    // restore at once. Example: elapsedRealtime 60000 gives a 10000 ms delay, and
                    // 300000 gives 0. If imageH is null, the deferred restore is not posted.
                    final int interval = SystemClock.elapsedRealtime() < 120000 ? 10 * 1000 : 0;
                    if (interval > 0)
                    {
                        if(imageH != null)
                        {
                            imageH.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.e("wake",
                                            "==============================>>>>   1111111");
                                    if (DataMain.sSleepWakeup == 1)
                                    {
                                        setAirplaneMode(0);
                                        setBluetooth(true);
                                    }
                                }
                            }, interval);
                        }
                        
                    }
                    else
                    {
                        //这里才发送蓝牙打开
                        Log.e("wake",
                                "==============================>>>>   222222");
                        setAirplaneMode(0);
                        setBluetooth(true);
                    }
                }
                else
                {
                    setBluetooth(true);
                }            }
            
        }
    };
    
    public final Runnable restartChannel0 = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };
    
    public final Runnable restartChannel1 = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };
    
    public final Runnable restartChannel2 = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };
    
    /**
     * Posted 300 ms after a channel-1 reset that VideoController handles; it only adds startCheck
     * to the video-port request event.
     */
    public final Runnable videoResync = new Runnable()
    {
        @Override
        public void run()
        {
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(startCheck, 1);
        }
    };

    /**
     * Set by setResetListener and called first in reStartFactorySetting, before
     * ResetHolder.current.
     */
    public ResetListener resetListener = null;
    
    /** Canbus 同步，不带校验位 */
    public final Runnable canbusSync = new Runnable()
    {
        // syncMcuMemory registers this on NE_CANBUS_ID. It writes only when the id changed: it
        // stores the id under memStore key 211, flushes, and writes the id's four bytes to MCU
        // address 0x0F, from index 3 down to index 0 as Utils.byteIndex counts them. Key 211 is
        // also the fallback that syncMcuMemory reads when the MCU returns no id.
        @Override
        public void run()
        {
            if (canbusValue != DataCanbus.sCanbusId)
            {
                canbusValue = DataCanbus.sCanbusId;
                // 写入内存
                memStore.putInt(211, canbusValue);
                memStore.flush(211);
                int[] mem = {Utils.byteIndex(canbusValue, 3), Utils.byteIndex(canbusValue, 2), Utils.byteIndex(canbusValue, 1),
                        Utils.byteIndex(canbusValue, 0)};
                Log.e("MCU", "write Canbus mem Data: "
                        + Print.hex(mem, 0, 4) + " len : 4");
                ToolsJni.cmd_149_write_data(Utils.ints2Bytes(mem), 0x0F);
            }
        }
    };
    
    /** 方控 memory同步 */
    public final INotify steerMemorySync = new INotify()
    {
        // Expects a byte[]; any other type throws inside the try and is dropped silently. A
        // 145-byte input is copied and given a checksum as byte 145. Any other length leaves mem
        // as 146 zero bytes, which are still stored and written. The block goes to memStore key
        // 212 and to MCU address 0x13, the block that syncMcuMemory reads back.
        @Override
        public void onNotify(Object data)
        {
            if (data == null)
            {
                return;
            }
            try
            {
                byte[] input = (byte[]) data;
                byte[] mem = new byte[146];

                if (input.length == 145)
                {
                    System.arraycopy(input, 0, mem, 0, input.length);
                    int sum = 0;
                    for (int i = 0, length = input.length; i < length; i++)
                    {
                        sum += input[i];
                    }
                    // The checksum is the low 8 bits of the sum of the signed bytes, which equals
                    // the unsigned sum modulo 256. Example: bytes 0x80 and 0x01 with the rest zero
                    // sum to -127, stored as 0x81. syncMcuMemory verifies the MCU copy the same
                    // way.
                    mem[145] = (byte) sum;
                }

                Log.e("MCU", "write steer mem Data: "
                        + Print.hex(mem, 0, mem.length) + " len : " + mem.length);

                // 写入内存
                memStore.putIntArray(212, Utils.bytes2Ints(mem));
                memStore.flush(212);

                ToolsJni.cmd_149_write_data(mem, 0x13);
            }
            catch (Exception e)
            {
            }
        }
    };
    
    /** MCU 上电后同步内存 */
    public final Runnable mcuMemorySync = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs syncMcuMemory only while sMcuOn is nonzero.
            if (DataMain.sMcuOn != 0)
            {
                syncMcuMemory();
            }
        }
    };
    
    /**
     * Created in the constructor after initConfig and given the runtime class's simple name, so
     * each subclass gets a separate store. Key 211 holds the Canbus id and key 212 holds the
     * 146-byte steering memory as ints.
     */
    public SharedPreferencesUtils memStore;

    public Chip()
    {
        tempsOffanCtl = new int[]
        { 85, 90 };

        try
        {
            // UEventObserver delivers any uevent whose text contains one of these strings, so the
            // reset pattern also covers the COMPLETE0 and COMPLETE2 variants that onUEvent tests.
            // An exception skips the remaining registrations, and the constructor still continues.
            this.startObserving("GPIO_NAME=car-reverse GPIO_STATE=on"); // 倒车进入


            this.startObserving("GPIO_NAME=car-reverse GPIO_STATE=over"); // 倒车退出

            this.startObserving("Gsensor=wakeup"); // 重力感应唤醒

            // 9992 复位成功
            this.startObserving("FYT_TW9992_RESET=COMPLETE");
            this.startObserving("TA-NAME=fmta-event TA_STATE=RADIOTAEXIT");
            this.startObserving("TA-NAME=fmta-event TA_STATE=RADIOTAENTER");
            // 监听重力感应
            this.startObserving("SENSOR_NAME=lsec-orientation SENSOR_STATE=0");
            this.startObserving("SENSOR_NAME=lsec-orientation SENSOR_STATE=1");
            this.startObserving("SENSOR_NAME=lsec-orientation SENSOR_STATE=2");
            this.startObserving("SENSOR_NAME=lsec-orientation SENSOR_STATE=3");

            this.startObserving("REPORT_EVENT=lt6911 IIC_STATE=enable");
            this.startObserving(UEventName.EV6202RESET.value);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Read before initConfig, so the hook and isSpecialPlatform can use it; it is empty when
        // the property is missing.
        platform = Utils.getPropForString("ro.fyt.platform", "");

        // initConfig runs before memStore and imageH exist, so overrides must not use them.
        // onInit runs last, when both are ready.
        initConfig();
        
        memStore = new SharedPreferencesUtils(getClass().getSimpleName());
        
        // The thread is not quit anywhere here. imageH runs takeOverCheck, the reversing commits,
        // the channel restarts and the deferred wake work.
        HandlerThread thread = new HandlerThread("image_check_thread");
        thread.start();
        imageLooper = thread.getLooper();
        imageH = new Handler(imageLooper);
        
        onInit();
    }

    public void initConfig()
    {
    }

    public void onInit()
    {
    }

    public String getVideoIc()
    {
        return chipId;
    }

    public void syncMcuMemory()
    {
        ModuleMain c = ModuleMain.getInstance();
        // First decides whether the MCU holds saved settings. The 0x55 0xAA header at 170 marks
        // one layout. Without it, a 3-byte block at 1037 that starts with 0xAA followed by 162
        // marks the other. memory_change is true in both cases and makes the code read settings
        // from the MCU; when it is false, local defaults are pushed and the marker is written. The
        // first argument of cmd_148_read_data matches the byte count that later checks expect,
        // such as 146 at 19 and 4 at 15.
        byte[] mem = ToolsJni.cmd_148_read_data(2, 170);
        // S2 内存头 0x55 0xAA
        boolean hasS2Memory = mem != null
                && mem.length >= 2
                && (mem[0] & 0xFF) == 85
                && (mem[1] & 0xFF) == 170;
        boolean memory_change = false;
        if (!hasS2Memory)
        {
            // 再次尝试，key 为 3
            HandlerStore.setFlag(1017);
            // The store flag 1017 is set before the fallback read.
            mem = ToolsJni.cmd_148_read_data(3, 1037);
            
            if (mem != null)
            {
                // Example: 0xAA followed by two bytes that Utils.make16Int combines into 162 sets
                // memory_change. A null read leaves it false.
                memory_change = (170 == (mem[0] & 0xFF))
                        && Utils.make16Int(mem[1] & 0xFF, mem[2] & 0xFF) == 162;
                Log.e("MCU", "mem Data: "
                        + Print.hex(mem, 0, mem.length) + " len : " + mem.length
                        + " hasLocalMemory: " + memory_change);
            }
            else
            {
                Log.e("MCU", "No Mem Data!!");
            }
        }
        else
        {
            memory_change = true;
        }
        
        if (memory_change)
        {
            byte[] status_car = ToolsJni.cmd_148_read_data(1, 14);
            if (status_car != null && status_car.length > 0)
            {
                // On platform id 0x30, on platforms 0x41, 0x42, 0x43, 0x46 and 0x47, or when the
                // real-platform property is 813CM, the IO status goes through DataSetter;
                // elsewhere the static is assigned directly. The ioStatus listener below uses the
                // same platform list.
                if (DataChip.getPlatformId() == 0x30
                        || DataChip.isPlatform(0x41)
                        || DataChip.isPlatform(0x42)
                        || DataChip.isPlatform(0x47)
                        || DataChip.isPlatform(0x43)
                        || DataChip.isPlatform(0x46)
                        || Utils.getPropForString("ro.fyt.realplatform", "").equalsIgnoreCase("813CM"))
                {
                    DataSetter.setIoStatus(status_car[0]);
                }
                else
                {
                    DataMain.sIoStatus = status_car[0];
                }
            }
            
            status_car = ToolsJni.cmd_148_read_data(1, 13);
            if (status_car != null && status_car.length > 0)
            {
                DataMain.sAuxStatus = status_car[0];
            }
        }
        
        // Installed on every call whatever the memory state. Later ioStatus changes are written as
        // one byte to address 14, the place read above, and on the listed platforms bits 0 and 1
        // also drive IOs 10 and 11. Example: value 2 sets IO 10 to 0 and IO 11 to 1.
        c.ioStatus.addNotify(new INotify()
        {
            
            @Override
            public void onNotify(Object data)
            {
                if (data == null)
                {
                    return;
                }
                try
                {
                    int value = (Integer) data;
                    ToolsJni.cmd_149_write_data(new byte[]
                    { (byte) value }, 14);
                    
                    if (DataChip.getPlatformId() == 0x30
                            || DataChip.isPlatform(0x41)
                            || DataChip.isPlatform(0x42)
                            || DataChip.isPlatform(0x47)
                            || DataChip.isPlatform(0x43)
                            || DataChip.isPlatform(0x46)
                            || Utils.getPropForString("ro.fyt.realplatform", "").equalsIgnoreCase("813CM"))
                    {
                        ToolsJni.cmd_251_Normal_Io_Set(10,
                                value & 0x1);
                        ToolsJni.cmd_251_Normal_Io_Set(11,
                                (value >> 1) & 0x1);
                    }
                    
                }
                catch (Exception e)
                {
                }
            }
        });
        
        // Aux status changes are truncated to one byte and written to address 13, the place read
        // above.
        c.auxStatus.addNotify(new INotify()
        {
            
            @Override
            public void onNotify(Object data)
            {
                if (data == null)
                {
                    return;
                }
                try
                {
                    byte value = (byte) ((int) (Integer) data);
                    ToolsJni.cmd_149_write_data(new byte[]
                    { value }, 13);
                    
                }
                catch (Exception e)
                {
                }
                
            }
        });
        
        // Lamp times, start-stop and boot black screen are handled only in the layout without the
        // header. With memory they are read from 165, 167, 172 and 173; without it the two lamp
        // slots default to (19, 0) and (7, 0).
        if (!hasS2Memory)
        {
            if (memory_change)
            {
                mem = ToolsJni.cmd_148_read_data(2, 165);
                if (Utils.checkIndex(mem, 1))
                {
                    c.setLamptTime(0, mem[0] & 0xFF, mem[1] & 0xFF);
                }
                mem = ToolsJni.cmd_148_read_data(2, 167);
                if (Utils.checkIndex(mem, 1))
                {
                    c.setLamptTime(1, mem[0] & 0xFF, mem[1] & 0xFF);
                }
                
                mem = ToolsJni.cmd_148_read_data(1, 172);
                if (Utils.checkIndex(mem, 0))
                {
                    HandlerMain.startStopEnableCmd(mem[0] & 0xFF);
                }
                
                mem = ToolsJni.cmd_148_read_data(1, 173);
                if (Utils.checkIndex(mem, 0))
                {
                    // 0x92 means true, matching what listener 189 writes back.
                    c.setBootBlackScreen((mem[0] & 0xFF) == 0x92);
                }
            }
            else
            {
                c.setLamptTime(0, 19, 0);
                c.setLamptTime(1, 7, 0);
            }
        }
        
        // Listener 136 takes {slot, a, b}. Slot 0 writes to 0xA5 and any other slot to 0xA7, which
        // are addresses 165 and 167 read above. A shorter array throws and is ignored.
        c.addListener(136, new INotify()
        {
            @Override
            public void onNotify(Object data)
            {
                if (data == null)
                {
                    return;
                }
                try
                {
                    int[] value = (int[]) data;
                    byte[] mem = new byte[] {(byte) value[1], (byte) value[2]};
                    ToolsJni.cmd_149_write_data(mem, value[0] == 0 ? 0xA5 : 0xA7);
                }
                catch (Exception e)
                {
                }
            }
        });
        
        // Listener 88 writes one byte to 172, the start-stop byte read above.
        c.addListener(88, new INotify()
        {
            @Override
            public void onNotify(Object data)
            {
                if (data == null)
                {
                    return;
                }
                try
                {
                    byte value = (byte) (int) (Integer) data;
                    ToolsJni.cmd_149_write_data(
                            new byte[]
                            { value }, 172);
                }
                catch (Exception e)
                {
                }
            }
        });
        
        // Listener 189 writes 0x92 for true and 0x93 for false at 173.
        c.addListener(189, new INotify()
        {
            @Override
            public void onNotify(Object data)
            {
                if (data == null)
                {
                    return;
                }
                try
                {
                    boolean value = (Boolean) data;
                    ToolsJni.cmd_149_write_data(
                            new byte[]
                            { (byte) (value ? 0x92 : 0x93) }, 173);
                }
                catch (Exception e)
                {
                }
            }
        });
        // Only on platform 0x46. Listener 196 writes 1 when value[1] is 1, else 0, to address 174,
        // and does so only when value[0] is 0. The ambient switch is set from bit 0 of address 14
        // when memory exists, and otherwise from a configuration property that defaults to true.
        if (DataChip.isPlatform(0x46))
        {
            c.addListener(196, new INotify()
            {
                @Override
                public void onNotify(Object data)
                {
                    if (data == null)
                    {
                        return;
                    }
                    try
                    {
                        int[] value = (int[]) data;
                        if (Utils.checkIndex(value, 0))
                        {
                            if (value[0] == 0)
                            {
                                ToolsJni.cmd_149_write_data(new byte[]
                                { (byte) (value[1] == 1 ? 1 : 0) }, 174);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
            if (!memory_change)
            {
                c.setAmbientSwitchArm(Configure.Property.S869_AMBIENT_ARM_SWITCH.getBoolean(true) ? 1
                        : 0);
            }
            else
            {
                byte[] status_car = ToolsJni.cmd_148_read_data(1, 14);
                if (status_car != null && status_car.length > 0)
                {
                    c.setAmbientSwitchArm(status_car[0] & 0x1);
                }
            }
        }
        
        // 同步 Canbus
        EventCanbus.NE_CANBUS_ID.addNotify(canbusSync, 0);
        
        // For a serial Canbus with memory, a 4-byte id at 15 is combined by make32Int. A missing
        // block, a wrong length or a zero id falls back to memStore key 211, default 0, before the
        // id goes to HandlerCanbus.canbusId.
        if (DataChip.isSerialCanbus())
        {
            if (memory_change)
            {
                // canbus 发送协商给mcu
                mem = ToolsJni.cmd_148_read_data(4, 15);
                if (mem != null)
                {
                    Log.e("MCU", "canbus mem Data: "
                            + Print.hex(mem, 0, mem.length) + " len : " + mem.length);
                }
                int value = (mem != null && mem.length == 4) ? 
                        Utils.make32Int(mem[0], mem[1], mem[2], mem[3]) : 0;
                value = value == 0 ? memStore.getInt(211, 0) : value;
                
                HandlerCanbus.canbusId(value);
            }
        }
        
        // 方控同步
        if (memory_change)
        {
            DataEvents.steerMemory.addNotify(steerMemorySync);
            
            // Steering memory reconciliation: the MCU block of 146 bytes at 19 (0x13) is compared
            // with the local copy under key 212. When the local copy has 146 entries and the MCU
            // block is missing, has the wrong length or fails the checksum, the local copy is
            // written to the MCU and replaces mem. Example: a valid local copy with a null MCU
            // read means the local bytes are written and then used.
            mem = ToolsJni.cmd_148_read_data(146, 19);

            // 本地mem，同步到MCU
            int[] mem_local = memStore.getIntArray(212);
            // 做一次校验
            int len = mem_local == null ? 0 : mem_local.length;
            if (len == 146)
            {
                int check = 0;
                for (int i = 0; mem != null && mem.length == 146 && i < 145; i++)
                {
                    check += mem[i];
                }
                if (mem == null || mem.length != 146 || (check & 0xFF) != (mem[145] & 0xFF))
                {
                    mem = Utils.ints2Bytes(mem_local);
                    ToolsJni.cmd_149_write_data(mem, 0x13);
                }
            }
            if (mem != null)
            {
                Log.e("MCU",
                      "read steer mem Data: "
                              + Print.hex(mem, 0, mem.length) + " len : " + mem.length);
            }
            // A 146-byte result is saved locally only when there was no 146-entry local copy, and
            // it is then forwarded to the MCU through writeMcu.
            if (mem != null && mem.length == 146)
            {
                if (len != 146)
                {
                    // 写入内存
                    memStore.putIntArray(212, Utils.bytes2Ints(mem));
                    memStore.flush(212);
                }
                int[] packet = new int[146];
                // The packet is a 49 lead followed by the first 145 bytes, so the checksum byte is
                // dropped: packet[145] holds mem[144].
                packet[0] = 49;
                System.arraycopy(Utils.bytes2Ints(mem), 0, packet, 1, 145);
                // On any platform other than 0x30, the last packet entry is forced to 0.
                if (!DataChip.isPlatform(0x30) && packet[145] != 0)
                {
                    packet[145] = 0x00;
                }
                
                ToolkitDev.writeMcu(packet);
                Log.e("MCU",
                        "send to mcu steer mem Data: "
                                + Print.hex(packet, 0, packet.length)
                                + " len : " + packet.length);
            }
        }

        // When neither marker was found, writes 0xAA and the two bytes of 162 to 1037, the marker
        // that the fallback read looks for, so the next sync treats memory as present. It also
        // sends the current canbusValue as the id.
        if (!hasS2Memory && !memory_change)
        {
            ToolsJni.cmd_149_write_data(new byte[]
            { (byte) 0xAA, (byte) Utils.byteIndex(162, 1), (byte) Utils.byteIndex(162, 0) },
                                        1037);
            HandlerCanbus.canbusId(canbusValue);
        }
        
        Log.e("MCU",
                String.format("812 DataMain.sHandbrakeEnable: %d; DataSound.sBeep: %d; DataSound.sAmp: %d",
                              DataMain.sHandbrakeEnable, DataSound.sBeep, DataSound.sAmp));
        
        // 发送驻车状态到MCU
        if (DataMain.sHandbrakeEnable >= 0)
        {
            // Each of these four values is pushed to the MCU only when it is nonnegative, so a
            // negative value skips that command.
            HandlerMain.handbrakeEnableCmd(DataMain.sHandbrakeEnable);
        }
        // 发送键盘音开关到MCU
        if (DataSound.sBeep >= 0)
        {
            HandlerSound.beepCmd(DataSound.sBeep);
        }
        
        // 发送功放音开关到MCU
        if (DataSound.sAmp >= 0)
        {
            HandlerSound.ampCmd(DataSound.sAmp);
        }
        if (DataRadio.sPowerOn >= 0)
        {
            DataRadio.sCmd.powerOn(DataRadio.sPowerOn);
        }
        
        // MCU options are handled only in the layout without the header and when
        // HandlerStore.fromAndroid(206) holds. With memory the value is bit 0 of the byte at 169;
        // without it, the SLEEP_WHEN_ACC_OFF property, default 1. DataSetter is called only on a
        // difference, and a failed read of 169 skips the step.
        if (!hasS2Memory && HandlerStore.fromAndroid(206))
        {
            byte[] status_car = ToolsJni.cmd_148_read_data(1, 169);
            if (Utils.checkIndex(status_car, 0))
            {// MCU_OPTIONS
                Log.e("MCU", "Read MCU_OPTIONS Data = " + Print.hex(status_car, 0, status_car.length)
                        + " hasLocalMemory: " + memory_change);
                
                int value =
                        !memory_change ? Configure.Property.SLEEP_WHEN_ACC_OFF
                                .getInt(1) : (status_car[0] & 0xFF & 0x1);
                
                Log.e("MCU", "Fixed MCU_OPTIONS Data = " + value);
                if (DataMain.sMcuOptions != value)
                {
                    DataSetter.setMcuOptions(value);
                }
            }
        }
    }
    
    /**
     * True for the platform strings 817 and 602; onTakeOver then also registers startCheck on the
     * video-port request event.
     */
    public boolean isSpecialPlatform()
    {
        return platform.equals("817")||platform.equals("602");
    }

    /**
     * Must run before any reverse-exit uevent that posts to extraHandler; quitExtraThread stops
     * the looper.
     */
    public void startExtraThread()
    {
        // 开启线程，发送延时
        HandlerThread thread = new HandlerThread("Extra_Work_Thread");
        thread.start();
        extraLooper = thread.getLooper();
        extraHandler = new Handler(extraLooper);
    }

    public void setBluetooth(boolean open)
    {
        // 打开或者关闭 BT 模块
        boolean property = Utils.getPropForBoolean("sys.fyt.systemobd", false);
        // Acts only when the boolean system property read here is true; otherwise Bluetooth is
        // left as it is.
        if (property)
        {
            if (!open)
            {
                BluetoothAdapter.getDefaultAdapter().disable();
            }
            else
            {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        }
    }

    public boolean isFanByMcu()
    {
        return fanByMcu;
    }

    /**
     * Below API 19 the gps provider is toggled. From 19 on, LOCATION_MODE is set to 2
     * (LOCATION_MODE_BATTERY_SAVING) or 0 (LOCATION_MODE_OFF). Both writes need the
     * secure-settings permission.
     */
    public void setLocationEnabled(boolean enabled)
    {
        if (Build.VERSION.SDK_INT < 19)
        {
            Settings.Secure.setLocationProviderEnabled(
                    ObjApp.getContentResolver(),
                    "gps", enabled);
        }
        else
        {
            Settings.Secure.putInt(ObjApp.getContentResolver(),
                                   Settings.Secure.LOCATION_MODE, enabled ? 2 : 0);
        }
    }

    /** 倒车接管完成后，注册图像相关的回调 */
    public void onTakeOver()
    {
        // The flag is set before the registrations because startCheck returns at once while it is
        // false.
        reversingTakeOver.set(true);

        EventMain.NE_MCU_ON.addNotify(initImage, 1);
        
        NotifyEvent wakeEvents = EventMain.NE_SLEEP_WAKEUP;
        wakeEvents.addNotify(initImage, 1);
        if(isSpecialPlatform())
        {
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(startCheck, 1);
        }
        wakeEvents.addNotify(sleepWake, 1);
        
        // From here on, a committed reversing change reaches applyReversing.
        reversingNotifier.addNotify(postReversing, 1);
    }

    public void playNotificationSound()
    {
        Log.e("wake",
                "==============================>>>>   playNotificationSound2 ：  "  + SystemClock.elapsedRealtime());
        try
        {
            // The sound is a resource of this package addressed by numeric id. prepare is
            // synchronous, and any failure is only printed.
            Uri uri = Uri.parse("android.resource://" + App.getInstance().getApplicationContext().getPackageName() + "/2130903101");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(App.getInstance(), uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hook that subclasses may override; the base answer is false.
     */
    public boolean isExtended()
    {
        return false;
    }

    public void reStartFactorySetting()
    {
        if (resetListener != null)
        {
            resetListener.onReset();
        }
        if (ResetHolder.current != null)
        {
            ResetHolder.current.reset();
        }
    
        // 清除mem
        if (DataChip.isSpecialMcuModel() && !DataChip.isPlatform(0x30)&&!DataChip.isPlatform(0x3A))
        {
            // On special MCU models other than platforms 0x30 and 0x3A, writes 145 bytes to 0x13,
            // the steering-memory block. Entries 0 to 143 are 0xFF and entry 144 is 0.
            int[] buff = Utils.ints(145, 0xFF);
            buff[144] = 0;
            
            // 写入内存
            Log.e("MCU", "reStartFactorySetting write mem Data: "
                    + Print.hex(buff, 0, buff.length) + " len : " + buff.length);
            ToolsJni.cmd_149_write_data(Utils.ints2Bytes(buff), 0x13);
        }
    }

    public void applyReversing(boolean enable)
    {
        Log.e("chip", "reserving   to Enable : " + enable + "   tatkOver: " + Utils.getPropForString("sys.car.reverse", "0"));
        if (enable)
        {
            // On enable, a boot reverse status of 1 returns at once; otherwise sys.car.reverse is
            // set to "2" before the devices are told.
            int status = ToolsJni.cmd_32_get_boot_reverse_status();
            Log.e("chip", "reserving  to Enable : " + enable + "   status: " + status);
            if (status == 1)
            {
                return;
            }
            if (!"2".equals(Utils.getPropForString("sys.car.reverse", "0")))
            {
                Utils.writeSystemProperties("sys.car.reverse", "2");
            }
            // DeviceManager takes priority. VideoController is used only when onReversing
            // returns false.
            if (DeviceManager.getManager().onReversing(true))
            {
                return;
            }
            VideoBase video = DataVideo.sVideo;
            if (video instanceof VideoController)
            {
                ((VideoController) video).setReversing(true);
            }
        }
        else
        {
            // Disable acts only when sys.car.reverse is already "2", so a release that comes
            // before that value was written is ignored.
            if (!"2".equals(Utils.getPropForString("sys.car.reverse", "0")))
            {
                return;
            }
            if (DeviceManager.getManager().onReversing(false))
            {
                return;
            }
            VideoBase video = DataVideo.sVideo;
            if (video instanceof VideoController)
            {
                ((VideoController) video).setReversing(false);
            }
        }
    }

    public void setMcuForFanSwitch(boolean value)
    {
        fanByMcu = value;
    }

    /**
     * Clears FmState.listener whatever the argument; externalFmCheck calls it before it routes
     * audio.
     */
    public void onFmModeChanged(boolean internal)
    {
        FmState.listener = null;
    }
    
    /**
     * Reads Settings.Global AIRPLANE_MODE_ON with a default of 0.
     */
    public boolean isAirplaneMode()
    {
        return android.provider.Settings.Global.getInt(
                                                       App.getInstance().getContentResolver(),
                                                       Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }
    
    /**
     * Any nonzero value turns airplane mode on. The setting is written first, then
     * ACTION_AIRPLANE_MODE_CHANGED is broadcast with a boolean state extra.
     * FLAG_RECEIVER_REPLACE_PENDING lets a newer broadcast replace one not yet delivered. Both
     * steps need system privileges.
     */
    public void setAirplaneMode(int value)
    {
        Log.e("wake",
                "==============================>>>>   airPlaneMode value："
                        + value + "  " + SystemClock.elapsedRealtime());
        Settings.Global.putInt(App.getInstance().getContentResolver(),
                               Settings.Global.AIRPLANE_MODE_ON, value != 0 ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        intent.putExtra("state", value != 0);
        App.getInstance().sendBroadcast(intent);
        Log.e("wake",
                "==============================>>>>   end airPlaneMode value："
                        + value + "  " + android.os.SystemClock.currentThreadTimeMillis());
    }

    /**
     * 倒车 同步
     * 
     * @param flag
     * @param apply
     */
    public void applayReversingFlag(int flag, boolean apply)
    {
        // Builds the new mask from the committed reversingFlag by setting or clearing the low 8
        // bits of flag. Example: reversingFlag 0 with (1, true) gives 1, and reversingFlag 3 with
        // (1, false) gives 2. The result replaces any still-pending value rather than adding to
        // it.
        final int origin = reversingFlag;
        int value = apply ? origin | (flag & 0xff) : origin & (~(flag & 0xff));
        
        Log.e("chip", "========== applayReversingFlag falg: " + flag + " applay: " + apply);
        Log.e("chip", "========== applayReversingFlag reversingFlag: " + reversingFlag + " to value: " + value);
        reversingFlagSync.setValue(value);
        
        // Cancelling first leaves at most one pending commit on imageH. The delay applies only
        // when setting bit 0x1 while ampOn is false, 300 ms by default; a release commits at once.
        imageH.removeCallbacks(reversingFlagSync);
        int delayTime = (!ampOn && (flag == 0x1) && apply) ? reversingDelay : 0;
        Log.e("chip", "========== applayReversingFlag delayTime: " + delayTime + " imageH : " + imageH);
        imageH.postDelayed(reversingFlagSync, delayTime);
    }
    
    /**
     * Divides the raw reading by 1000, truncates, and clamps to 0..255. Example: 67800 gives 67,
     * and a negative reading gives 0.
     */
    public int cpuTemp()
    {
        return ToolkitMath.clamp((int) (IoControl.readValue(sensorIndex) / 1000f), 0, 255);
    }

    /** HAL */
    public boolean hasSerialPort(String name)
    {
        // A null map counts as having no ports.
        return serialPorts == null ? false : serialPorts.containsKey(name);
    }

    public void quitExtraThread()
    {
        if (extraLooper != null)
        {
            // quitSafely lets messages that are already due run before the looper stops;
            // extraHandler keeps its reference.
            extraLooper.quitSafely();
            extraLooper = null;
        }
    }

    /**
     * The MCU route writes 0xFF or 0 with command 0x7C; the other route passes 1 or 0 to the JNI
     * fan call.
     */
    public void fanSwitch(boolean enabled)
    {
        // 开启或者关闭风扇
        if (fanByMcu)
        {
            ToolkitDev.writeMcu(0x7C, enabled ? 0xFF : 0x0);
        }
        else
        {
            ToolsJni.cmd_31_fan_en(enabled ? 1 : 0);
        }
    }

    /** HAL */
    public Serial getSerialPort(String path, int channel)
    {
        // channel is used only when the port is created. Later calls for the same path get the
        // cached Serial with its first channel.
        if (!hasSerialPort(path))
        {
            Serial his = new Serial(path, channel);
            serialPorts.put(path, his);
        }
        return serialPorts.get(path);
    }

    /** HAL: the plug-in device manager on a path's port, one per path */
    public SerialPlugin findOrCreateSerialPlugin(String path, int baud)
    {
        // baud is handed to getSerialPort as its channel, so an existing port for the path keeps
        // its original setting.
        if (!serialPlugins.containsKey(path))
        {
            serialPlugins.put(path, new SerialPlugin(getSerialPort(path, baud)));
        }
        return serialPlugins.get(path);
    }

    /**
     * Each branch tests a substring of the event text, and only the first match runs. Order
     * matters: the plain reset string is a prefix of the COMPLETE2 and COMPLETE0 strings, so those
     * two are tested first.
     */
    @Override
    public void onUEvent(UEvent event)
    {
        Log.e("chip", "=== onUEvent start!! ===");

        String msg = event.toString();
        // 保存最新的UEvent事件到日志
        ObjApp.getMsgView().msg(LogType.MAIN, msg);
        Log.e("chip", "Chip --------------->>  onUEvent   msg : " + msg
                + "    \nDataVideo.sVideo:" + DataVideo.sVideo);

        // 返回 true，表示消息拦截掉
        if (interceptEvent(msg))
        {
            return;
        }
        
        if (msg.contains(UEventName.REVERSING.value))// 倒车
        {
            // Example: text ending "GPIO_STATE=on" with key GPIO_STATE parses to "on". The state
            // is parsed before the sReverseEnable check, which drops the event unless that value
            // is 1.
            String reversingState = parseValue(msg, UEventKey.REVERSING.value);

            if (DataMain.sReverseEnable != 1)
            {
                return;
            }

            Log.e("chip", "onUEvent   Reversing : " + reversingState
                    + "   tatkOver: " + Utils.getPropForString("sys.car.reverse", "0"));
            if ("on".equals(reversingState))
            {
                applayReversingFlag(1, true);
            }
            else if ("over".equals(reversingState))
            {
                // 短暂关闭背光
                if (SetupStore.getInstance().isBacklightReset() && DataMain.sHostBackcar != 0)
                {
                    // Only when the backlight-reset setting is on and a host back-car signal is
                    // present: the backlight is written 0 now and 1 after 600 ms on extraHandler,
                    // before the flag is cleared.
                    FileUtils.writeValueToFile("/sys/fytver/bl_en", "0");// 背光
                    extraHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FileUtils.writeValueToFile("/sys/fytver/bl_en", "1");
                        }
                    }, 600);
                }
                applayReversingFlag(1, false);
            }
        }
        else if (msg.contains(UEventName.ENTERSLEEP.value))
        {
            // 进入休眠指令
            DataSetter.setSleep(1);
            // The sleep flag is set through DataSetter before SleepControl enters sleep.
            SleepControl.enter(1);
        }
        else if (msg.contains(UEventName.DCAMERR.value))
        {
            // 摄像头错误，重启
            if (DataVideo.sVideo != null && DataVideo.sVideo instanceof VideoController)
            {
                // Camera errors are ignored while asleep and when there is no VideoController.
                if (DataMain.sSleepWakeup == 0)
                {
                    return;
                }

                DataSetter.setCamera(0);
                ((VideoController) DataVideo.sVideo).restart();
            }
        }
        else if (msg.contains(UEventName.TW9992RESET2.value))
        {
            // Each channel reset is handled only while awake and only when DeviceManager accepts
            // it. Removing and then reposting the restart Runnable collapses a burst of events
            // into one run 300 ms after the last one.
            if (DataMain.sSleepWakeup == 1)
            {
                // 通道2触发重启
                if (DeviceManager.getManager().onReset(true, 2))
                {
                    imageH.removeCallbacks(restartChannel2);
                    imageH.postDelayed(restartChannel2, 300);
                }
            }
        }
        else if (msg.contains(UEventName.TW9992RESET0.value))
        {
            if (DataMain.sSleepWakeup == 1)
            {
                // 通道0触发重启
                if (DeviceManager.getManager().onReset(true, 0))
                {
                    imageH.removeCallbacks(restartChannel0);
                    imageH.postDelayed(restartChannel0, 300);
                }
            }
        }
        else if (msg.contains(UEventName.TW9992RESET.value))
        {
            // The channel-1 reset is reported to HandlerMain and the message view even while
            // asleep; the restart logic below runs only while awake.
            HandlerMain.update(45, new int[]
            { 4 }, null, new String[]
            { "FYT_TW9992_RESET=COMPLETE BSP 要求重刷参数" });
            ObjApp.getMsgView().msg("9992复位成功 重刷参数 ");
            if (DataMain.sSleepWakeup == 1)
            {
                // 通道1触发重启
                if (DeviceManager.getManager().onReset(true, 1))
                {
                    imageH.removeCallbacks(restartChannel1);
                    imageH.postDelayed(restartChannel1, 300);
                }
                else
                {
                    // When DeviceManager does not take channel 1, a VideoController is reset and
                    // videoResync is posted after 300 ms, which again collapses repeated events.
                    boolean dev = DataVideo.sVideo != null && DataVideo.sVideo instanceof VideoController;
                    if (dev)
                    {
                        ((VideoController) DataVideo.sVideo).reset(true);
                        imageH.removeCallbacks(videoResync);
                        imageH.postDelayed(videoResync, 300);
                    }
                }
            }
        }
        else if (msg.contains(UEventName.ENTERRADIO.value))
        {
            // 进入 Radio
            boolean isTop = JumpPage.isRadioTop();
            // TA enter acts only when the radio is not in front. With a free default channel it
            // remembers the current app if that is 3, 7 or 8, and whether the radio channel was
            // active. It then opens the radio and sets the TA system property to "true" for the
            // exit handler.
            Log.e("chip", "TA Enter Radio -- radioIsTop:" + isTop);
            if (!isTop)
            {
                if (SourceManager.isFreeDefaultChannel())
                {
                    if (DataMain.sCurrentApp == 3 || DataMain.sCurrentApp == 8 || DataMain.sCurrentApp == 7)
                    {
                        taSource = DataMain.sCurrentApp;
                    }
                    taChannelActive = SourceManager.isChannelActive(Channels.radio);
                }

                JumpPage.radio();
                
                Utils.writeSystemProperties("sys.syu.radio.ta", "true");
            }
        }
        else if (msg.contains(UEventName.EXITRADIO.value))
        {
            // TA exit acts only when the radio is in front and the TA property is true, and the
            // property is set to "false" at the end in every case. With a free default channel, a
            // remembered player is reopened and restoreSource runs after 800 ms, or after 100 ms
            // with none, but only if the radio channel was inactive before TA. Otherwise
            // restoreSource runs at once. Example: entered from app 7 with the radio channel
            // inactive, the video player reopens and the source is restored after 800 ms.
            boolean freeDefaultChannel = SourceManager.isFreeDefaultChannel();

            boolean isTop = JumpPage.isRadioTop();
            boolean toDo = Utils.getPropForBoolean("sys.syu.radio.ta", false);
            Log.e("chip", "TA Exit Radio -- radioIsTop:" + isTop + " toDo: " + toDo);
            if (isTop && toDo)
            {
                if (freeDefaultChannel)
                {
                    int delay = 100;
                    if (taSource > 0)
                    {
                        delay = 800;
                        switch (taSource)
                        {
                            case 3:
                                JumpPage.audioPlayer();
                                break;
                            case 7:
                                JumpPage.videoPlayer();
                                break;
                            case 8:
                                JumpPage.thirdPlayer();
                                break;

                            default:
                                break;
                        }
                        taSource = 0;
                    }

                    if (!taChannelActive)
                    {
                        imageH.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SourceManager.restoreSource();
                            }
                        }, delay);
                    }
                }
                else
                {
                    // 回到之前的声源通道
                    SourceManager.restoreSource();
                }
            }
            Utils.writeSystemProperties("sys.syu.radio.ta", "false");
        }
        else if (msg.contains("SENSOR_NAME=lsec-orientation")) {
            // Sensor states 1, 2 and 3 map to 90, 180 and 270 degrees; state 0 or any other text
            // gives ROTATION_0.
            int rotation;
            if (msg.contains(UEventName.ROTATIONANHLE1.value)) {
                rotation = Surface.ROTATION_90;
            } else if (msg.contains(UEventName.ROTATIONANHLE2.value)) {
                rotation = Surface.ROTATION_180;
            } else if (msg.contains(UEventName.ROTATIONANHLE3.value)) {
                rotation = Surface.ROTATION_270;
            } else {
                rotation = Surface.ROTATION_0;
            }
            // The JNI call gets the raw rotation, and the window manager gets the rotation minus
            // the system's software rotation in quarter turns. Example: swrotation 270 gives 3,
            // and ROTATION_90 (1) becomes (1 - 3 + 4) % 4 = 2, ROTATION_180. A failure to freeze
            // rotation is only printed.
            int swValue = SystemProperties.getInt("ro.sf.swrotation", 0);
            // 减去系统的软件旋转角度
            int displayRotation = (rotation - (swValue / 90 % 4) + 4) % 4;
            ToolsJni.cmd_147_7026_control_write(10, rotation);
            try {
                ObjApp.getWindowManagerService().freezeRotation(displayRotation, "Chip");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(msg.contains(UEventName.LT9611C_INTERRUPT.value))
        {
            // Device id 13 is used when the customer-platform property is HDMI-RV, else 9. With no
            // such device the event is dropped.
            boolean val = Configure.Property.CUSTOMER_PLATFORM.getString("").equals("HDMI-RV");
            ImageDevice2 dev = DeviceManager.getManager().findImageDevice2ById(val ? 13 : 9);
            if(dev != null)
            {
                dev.onUEvent(UEventName.LT9611C_INTERRUPT.value);
            }
        }
        else if(msg.contains(UEventName.EV6202RESET.value))
        {
            DecoderManager.getInstance().handleEvent(msg);
        }
        Log.e("chip", "=== onUEvent end!! ==");
    }

    /**
     * HAL: 协议
     * 
     * @param path
     * @param flag
     *            协议类型
     * @return
     */
    public Protocol getProtocol(String path, int flag)
    {
        // flag serves as the Serial channel only when the protocol is first created, but setType
        // receives it on every call, so the last caller's flag wins. The MCU-on delay is re-read
        // from a system property on each call, default true.
        if (!protocols.containsKey(path))
        {
            Serial his = getSerialPort(path, flag);
            protocols.put(path, new Protocol(his));
        }
        
        Protocol protocol = protocols.get(path);
        if (protocol != null)
        {
            protocol.setType(flag);
            protocol.setMcuOnDelay(Utils.getPropForBoolean("sys.syu.serial.mcuOn_delay", true));
        }
        return protocol;
    }
    
    /** 按两个一组发送视频参数 */
    public synchronized void sendVideoCommands(int[] data)
    {
        // Sends data as (parameter, value) pairs to currentVideo, and an odd trailing element is
        // dropped. Example: {a, b, c} gives a count of 1 and sends only (a, b). The method is
        // synchronized, so pairs from concurrent calls do not interleave.
        if (currentVideo != null && data != null && data.length != 0
                && DataVideo.sVideo != null && DataVideo.sVideo instanceof VideoController)
        {
            VideoController control = (VideoController) DataVideo.sVideo;
            for (int i = 0, count = data.length / 2; i < count; i++)
            {
                int j = i * 2;
                j++;

                if (j >= data.length)
                {
                    break;
                }
                control.sendCommand(currentVideo, data[j - 1], data[j]);
            }
        }
    }
    
    /**
     * The argument is ignored; every caller gets videoI2cPath.
     */
    public String getAudioDevPath(String videoPath)
    {
        return videoI2cPath;
    }
    
    public String getCanbusDevPath()
    {
        return extraSerial;
    }
    
    public String getDebugPath()
    {
        return tripSerial;
    }
    
    public String getImageDevPath()
    {
        return i2cPath;
    }
    
    public String getPlusginDevPath()
    {
        return auxSerial;
    }
    
    public int getRate(int index)
    {
        return videoI2cAddress;
    }
    
    public int getSlaveOfImage()
    {
        return i2cAddress;
    }
    
    /** 取 key 之后到逗号为止的值，去掉 '=' 和空格 */
    public final String parseValue(String strObj, String strKey)
    {
        // Takes the text after the first occurrence of strKey up to the first comma or the end,
        // drops every '=' and then every space. Spaces do not end the value. Example: "A=x B=y"
        // with key "A" gives "xBy", and "GPIO_STATE=on" gives "on". An empty string or a missing
        // key gives "".
        String value = "";
        if (strObj.length() <= 0 || strObj.equals(""))
        {
            return value;
        }

        char[] data = strObj.toCharArray();
        if (strObj.contains(strKey))
        {
            int start = strObj.indexOf(strKey) + strKey.length();
            for (int i = start, count = data.length; i < count; i++)
            {
                if (data[i] == ',')
                {
                    break;
                }
                if (data[i] != '=')
                {
                    value += data[i];
                }
            }
        }
        return value.replace(" ", "");
    }

    public int[] getTempsOffanCtl()
    {
        return tempsOffanCtl;
    }
    
    /**
     * The base answer is false, so every event reaches the dispatch in onUEvent; a subclass
     * returns true to consume one.
     */
    public boolean interceptEvent(String msg)
    {
        return false;
    }
    
    @Override
    public void onChannelChanged(boolean flag)
    {
        // start registers this on Channels.focus. Losing focus (false) sets the TA property to
        // "false", so a later TA exit will not restore sources.
        if (!flag)
        {
            Utils.writeSystemProperties("sys.syu.radio.ta", "false");
        }
    }
    
    /**
     * Empty hooks for subclasses.
     */
    public void configAudioDevice(AudioDevice dev)
    {
    }

    public void configVideoChip(DeviceManager.IImageChannelConfig channel)
    {
    }
    
    public void setResetListener(ResetListener listener)
    {
        resetListener = listener;
    }
    
    /** S7731 overrides it with model ids (69, 43), so the base value is the model id. */
    public int getPlatformType()
    {
        return DataChip.getPlatformId();
    }

    public void onStateChanged(int state)
    {
        // No file of the tree calls it or shows its body; S7731 hooks its location and network checks here.
    }

    public void initBoot()
    {
        // No file of the tree calls it or shows its body; VideoBoardDevice runs it only when sys.fyt.bootvideo is 0.
    }

    /** AMP控制 */
    public void setAmpOn(boolean open)
    {
        // Turning the amp off also sets store flag 210; ampOn then delays reversing bit 0x1 in
        // applayReversingFlag.
        if (!open)
        {
            HandlerStore.setFlag(210);
        }
        
        ampOn = open;
    }
    
    @Override
    public void stop()
    {
        // Removes what start registered and what onTakeOver added on the MCU-on, sleep/wake and
        // video-port events, plus startCheck on NE_BACKCAR. radioPowerSync is removed even when
        // start did not add it.
        NotifyEvent mcuOn = EventMain.NE_MCU_ON;
        mcuOn.removeNotify(radioPowerSync);
        NotifyEvent wakeEvents = EventMain.NE_SLEEP_WAKEUP;
        wakeEvents.removeNotify(radioPowerSync);
        EventRadio.NE_RADIO_TYPE.removeNotify(externalFmCheck);
        EventMain.NE_BACKCAR.removeNotify(startCheck);
        mcuOn.removeNotify(initImage);
        wakeEvents.removeNotify(initImage);
        EventMain.NE_VIDEO_PORT_REQUEST.removeNotify(startCheck);
        wakeEvents.removeNotify(sleepWake);
        DataEvents.radioReady.removeNotify(rdsClear);

        NotifyEvent e = ModeEvents.changed;
        e.removeNotify(takeOverCheck);
        e.removeNotify(wakeNotify);
        wakeEvents.removeNotify(wakeNotify);

        DataEvents.powerOn.removeNotify(wakeNotify);

        // The listener removed depends on isFreeDefaultChannel at this moment, so it must answer
        // as it did in start.
        boolean free = SourceManager.isFreeDefaultChannel();
        Channels.focus.removeListener(free ? Channels.radio : Channels.normal);
        if(free)
        {
            EventMain.NE_APP_ID.removeNotify(taSourceCheck);
        }
    }

    @Override
    public void start()
    {
        // radioPowerSync is registered only when HandlerStore.fromAndroid(0xC6) holds.
        if (HandlerStore.fromAndroid(0xC6))
        {
            EventMain.NE_MCU_ON.addNotify(radioPowerSync, 0);
            EventMain.NE_SLEEP_WAKEUP.addNotify(radioPowerSync, 1);
        }

        DataEvents.radioReady.addNotify(rdsClear, 1);
        // The startup event runs StartupTask.
        DataEvents.startup.addNotify(new Runnable()
        {
            @Override
            public void run()
            {
                StartupTask.execute();
            }
        }, 0);

        EventRadio.NE_RADIO_TYPE.addNotify(externalFmCheck, 1);

        NotifyEvent e = ModeEvents.changed;
        // A mode change starts the takeOverCheck polling. wakeNotify reacts to sleep/wake,
        // power-on and mode changes.
        e.addNotify(takeOverCheck, 1);
        EventMain.NE_SLEEP_WAKEUP.addNotify(wakeNotify, 0);
        DataEvents.powerOn.addNotify(wakeNotify, 0);
        e.addNotify(wakeNotify, 1);

        // With a free default channel the radio channel's focus is watched and app ids feed
        // taSourceCheck; otherwise the normal channel is watched.
        boolean free = SourceManager.isFreeDefaultChannel();
        Channels.focus.addListener(free ? Channels.radio : Channels.normal, this);
        if(free)
        {
            EventMain.NE_APP_ID.addNotify(taSourceCheck, 0);
        }
    }

    /**
     * Single callback set by setResetListener and run before ResetHolder in reStartFactorySetting.
     */
    public interface ResetListener
    {

        void onReset();

    }

    /**
     * Key names parsed out of uevent text with parseValue; REVERSING names the GPIO state field of
     * reverse events.
     */
    public enum UEventKey
    {
        REVERSING("GPIO_STATE");

        public static UEventKey[] allValues()
        {
            return new UEventKey[]
            { REVERSING };
        }

        public final String value;

        private UEventKey(String value)
        {
            this.value = value;
        }
    }

    /**
     * Substrings that onUEvent tests against the event text to choose a branch.
     */
    public enum UEventName
    {
        REVERSING("car-reverse"),
        DCAMERR("dcam=err"),
        TW9992RESET("FYT_TW9992_RESET=COMPLETE"),
        TW9992RESET2("FYT_TW9992_RESET=COMPLETE2"),
        TW9992RESET0("FYT_TW9992_RESET=COMPLETE0"),
        ENTERSLEEP("Gsensor=wakeup"),
        ENTERRADIO("RADIOTAENTER"),
        EXITRADIO("RADIOTAEXIT"),
        ROTATIONANHLE0("SENSOR_STATE=0"),
        ROTATIONANHLE1("SENSOR_STATE=1"),
        ROTATIONANHLE2("SENSOR_STATE=2"),
        ROTATIONANHLE3("SENSOR_STATE=3"),
        LT9611C_INTERRUPT("REPORT_EVENT=lt6911 IIC_STATE=enable"),
        EV6202RESET("EV6202_NAME=rst EV6202_STATE=end");
        
        /**
         * Lists every constant explicitly, in declaration order.
         */
        public static UEventName[] allValues()
        {
            return new UEventName[]
                    { REVERSING, DCAMERR, TW9992RESET, TW9992RESET2, TW9992RESET0, ENTERSLEEP, ENTERRADIO, EXITRADIO,
                            ROTATIONANHLE0, ROTATIONANHLE1, ROTATIONANHLE2, ROTATIONANHLE3, LT9611C_INTERRUPT, EV6202RESET};
        }

        public final String value;

        private UEventName(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

    }

    /** 倒车标志同步 */
    public class ReversingFlagSync implements Runnable
    {
        /**
         * Pending mask set by applayReversingFlag and committed by run on imageH.
         */
        public int value;

        public void setValue(int value)
        {
            this.value = value;
        }

        @Override
        public void run()
        {
            // Commits and notifies only on a change, so posting the same mask again fires nothing.
            if (value != reversingFlag)
            {
                reversingFlag = value;
                Log.e("chip", "========== ReversingFlagSync run: ");
                reversingNotifier.onNotify();
            }
        }
    }

}
