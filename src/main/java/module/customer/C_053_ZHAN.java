/*
 * Drives the ZHAN board. in() sets board statics, registers a GPS speed listener and, in landscape
 * only, builds a volume popup whose visibility hooks volume and mute events. Speed events run
 * OverSpeedTask, then messageHandler 100 ms later, which shows the over-speed toast and schedules
 * Runnabletoast to clear the warning flag and ask for another check. runnCheckSpeed and
 * hideToastTask form a second loop over the same flag and toast. Both checks publish a hide-video
 * property and broadcast when handbrake control is off. The chip config hooks set port maps, sound
 * tables, power-key handlers and mode entries, and start fan polling. onCfg installs a
 * brightness-step handler.
 */
package module.customer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.App;

import bsp.BspKeyFactory;
import bsp.DataBspKey;

import module.bt.DataBt;

import store.DataStore;

import plugins.CarLink;

import base.ModuleLicense;

import chip.HandlerChip;
import app.control2.ModeHandler;
import chip.DataChip;
import chip.S7731;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import base.event.KeyEventNotify;
import base.event.KeyEventManager;
import base.event.ModeManager;

import module.video.ImageDevice;

import module.radio.DataRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import app.sound.EqState;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.HandlerUI;
import util.INotify;
import util.HandlerRemove;
import app.util.ScheduledCallbackQueue;
import util.EventUtil;
import util.Utils;
import util.IEventHandler;
import util.ToolkitPlatform;

import base.Configure;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import module.sound.AudioDevice;
import module.sound.C3702;
import module.sound.C32107;

import plugins.ZLink;

import dev.DataDev;
import dev.ToolkitDev;

import ui.Bar;
import ui.VolumePopup;

import util.log.LogType;
import module.sound.DataSound;

/**
 * Mode for ZHAN boards. Extends BoardController with a volume bar popup, over-speed warnings
 * and board specific tuning.
 */
public class C_053_ZHAN extends CustomerBase {

    /**
     * Null in portrait and until in() builds it. HideToast checks for null before use, and the
     * progress listener only exists once the popup is built.
     */
    public VolumePopup uiController;

    /**
     * Repeats every 3 s until runnCheckSpeed sees the speed at or below speedMax and removes it.
     * Removing its own pending copy first keeps at most one instance queued.
     */
    public Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            HandlerUI.getInstance().removeCallbacks(this);
            // Both calls go to the single shared Toast, and the second call's setText replaces
            // this text, so the speedMax line is the one left showing.
            C_053_ZHAN.this.showToastOverSpeed("Speed up to 120KM/H . Please slow down !");
            C_053_ZHAN.this.showToastOverSpeed("Attention: " + DataMain.speedMax + "KM/H !");
            // Setting the flag stops runnCheckSpeed from reposting this task on every check while
            // the warning is already cycling.
            C_053_ZHAN.this.mbToastShowOverSpeed = true;
            // The 3 s repost keeps the two toast lines cycling until the speed drops. Nothing in
            // this task itself checks the speed.
            HandlerUI.getInstance().postDelayed(this, 3000L);
        }
    };

    /**
     * Pushes EqState.barSoundPosition into the volume bar; the flag argument is true only when
     * posHideToast is 1. Does nothing until register2 has built uiController, which happens only
     * in landscape.
     */
    public Runnable HideToast = new Runnable() {
        @Override
        public void run() {
            // Copied to a local, so the null check and the setLevel call use the same reference.
            VolumePopup uiController2 = C_053_ZHAN.this.uiController;
            if (uiController2 != null) {
                // Passes the source volume, and a mute flag that is true only when sMuteSrc is
                // exactly 1.
                uiController2.setLevel(DataSound.sVolSrc, DataSound.sMuteSrc == 1);
            }
        }
    };

    /**
     * Posts HideToast to the main handler instead of running it inline. Registered on volume and
     * mute change events once the bar is shown.
     */
    public Runnable OverSpeed = new Runnable() {
        @Override
        public void run() {
            // Queues HideToast on HandlerUI instead of updating the bar inside the volume or mute
            // event callback.
            HandlerUI.getInstance().post(C_053_ZHAN.this.HideToast);
        }
    };

    /**
     * Added to EventUtil.NE_GPS_SPEED in register2 and removed in unregisterListeners. Each run queues a
     * check on messageHandler 100 ms later.
     */
    public Runnable OverSpeedTask = new Runnable() {
        @Override
        public void run() {
            // Does not coalesce: three speed events within 100 ms queue three messages, and each
            // one runs a full check in handleMessage.
            C_053_ZHAN.this.messageHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

    /**
     * Reloads speedMax on every run, keeping the current value when the property is absent. The
     * over-speed warning is started once when the limit is crossed and stopped once the speed
     * falls back to the limit.
     */
    public Runnable runnCheckSpeed = new Runnable() {
        // Last speed for which the hide-video state was published. Starts at 0, so a first run at
        // speed 0 publishes nothing.
        public int barValue = 0;

        @Override
        public void run() {
            // Example: with the property unset and speedMax 120, speedMax stays 120. Speed 121
            // starts the warning, and speed 120 stops it because the test is less-or-equal.
            DataMain.speedMax = ToolkitApp.getSystemProperty("ro.fyt.speed_max", DataMain.speedMax);
            if (DataMain.sGpsSpeed <= DataMain.speedMax) {
                HandlerUI.getInstance().removeCallbacks(C_053_ZHAN.this.hideToastTask);
                C_053_ZHAN.this.mbToastShowOverSpeed = false;
            } else if (!C_053_ZHAN.this.mbToastShowOverSpeed) {
                HandlerUI.getInstance().removeCallbacks(C_053_ZHAN.this.hideToastTask);
                // Posted at once. hideToastTask then sets the flag and reposts itself, so later
                // checks skip this branch until the speed drops back.
                HandlerUI.getInstance().post(C_053_ZHAN.this.hideToastTask);
            }
            // Publishes only when handbrake control is off and the speed has changed since the
            // last publish.
            if (DataMain.sHandbrakeEnable != 0 || this.barValue == DataMain.sGpsSpeed) {
                return;
            }
            // The property defaults to true, so video hides above 20 unless it is set false: speed
            // 21 gives "1", speed 20 gives "0".
            boolean shouldHide = Utils.getPropForBoolean("persist.fyt.disable_video",
                    true) && DataMain.sGpsSpeed > 20;
            ObjApp.getMsgView().log(LogType.ZLINK, "20km/h == DataMain.sHandbrakeEnable == " + DataMain.sHandbrakeEnable + " DataMain.sHandbrake == " + DataMain.sHandbrake + " hideVideo : " + shouldHide);
            // The property is written before the broadcast, so receivers that read
            // sys.lsec_hidevideo see the new value.
            ToolkitApp.setSystemProperty("sys.lsec_hidevideo", shouldHide ? "1" : "0");
            App.getInstance().sendBroadcast(new Intent("com.lsec.hidevideo"));
            // Recorded after the broadcast, so a repeated reading of the same speed publishes
            // nothing.
            this.barValue = DataMain.sGpsSpeed;
        }
    };

    /**
     * Created on first use by showToastOverSpeed and reused afterwards, so styling is applied only
     * once.
     */
    public Toast mToastOverSpeed = null;

    /**
     * True while a warning is showing. It blocks a new warning until Runnabletoast or
     * runnCheckSpeed clears it.
     */
    public boolean mbToastShowOverSpeed = false;

    /**
     * Clears the flag and asks for another check 500 ms later. With the 3 s delay in
     * handleMessage, a sustained over-speed warning reappears about every 3.5 s.
     */
    public Runnable Runnabletoast = new Runnable() {
        @Override
        public void run() {
            C_053_ZHAN.this.mbToastShowOverSpeed = false;
            C_053_ZHAN.this.messageHandler.sendEmptyMessageDelayed(0, 500L);
        }
    };

    /**
     * Runs on the main looper. The message contents are ignored; every message triggers one full
     * check.
     */
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // Tracks its own last speed, separate from runnCheckSpeed, so both paths can publish the
        // same speed.
        public int barValue = 0;

        @Override
        public void handleMessage(Message msg) {
            // Same reload as in runnCheckSpeed, with the current speedMax as the fallback.
            DataMain.speedMax = ToolkitApp.getSystemProperty("ro.fyt.speed_max", DataMain.speedMax);
            // Shows the warning at most once per flag cycle.
            if (DataMain.sGpsSpeed > DataMain.speedMax && !C_053_ZHAN.this.mbToastShowOverSpeed) {
                C_053_ZHAN.this.showToastOverSpeed("Speed up to 120KM/H . Please slow down !");
                C_053_ZHAN.this.showToastOverSpeed("Attention: " + DataMain.speedMax + "KM/H !");
                // From here on, later messages show no toast until Runnabletoast clears the flag.
                C_053_ZHAN.this.mbToastShowOverSpeed = true;
                HandlerUI.getInstance().removeCallbacks(C_053_ZHAN.this.Runnabletoast);
            }
            // Removing before posting keeps one pending Runnabletoast. Each new message restarts
            // its 3 s delay.
            HandlerUI.getInstance().removeCallbacks(C_053_ZHAN.this.Runnabletoast);
            // If speed events keep arriving less than 3 s apart, every message pushes
            // Runnabletoast back. The flag then stays true and the toast shows only once until the
            // events slow down.
            HandlerUI.getInstance().postDelayed(C_053_ZHAN.this.Runnabletoast, 3000L);
            // Hide video above 20 km/h when handbrake control is off
            if (DataMain.sHandbrakeEnable == 0 && this.barValue != DataMain.sGpsSpeed) {
                // Same rule as runnCheckSpeed: video hides only above 20, unless
                // persist.fyt.disable_video is false.
                boolean hide = Utils.getPropForBoolean("persist.fyt.disable_video", true) && DataMain.sGpsSpeed > 20;
                ObjApp.getMsgView().log(LogType.ZLINK, "20km/h == DataMain.sHandbrakeEnable == " + DataMain.sHandbrakeEnable + " DataMain.sHandbrake == " + DataMain.sHandbrake + " hideVideo : " + hide);
                // Uses the same property and broadcast as runnCheckSpeed, so receivers cannot tell
                // which path published.
                ToolkitApp.setSystemProperty("sys.lsec_hidevideo", hide ? "1" : "0");
                App.getInstance().sendBroadcast(new Intent("com.lsec.hidevideo"));
                this.barValue = DataMain.sGpsSpeed;
            }
        }
    };

    @Override
    public void out() {
        // Base teardown runs before the speed listener is removed.
        super.out();
        // Undoes the registration made in register2.
        EventUtil.NE_GPS_SPEED.removeNotify(this.OverSpeedTask);
    }

    @Override
    void setAudioChannel(AudioDevice audioTuner) {
        // The settings below run after the base routing, so they override it.
        super.setAudioChannel(audioTuner);
        // Read once up front, though only the C32107 branch uses it.
        String btChip = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        if (audioTuner instanceof C32107) {
            // Channel 6 maps to AUX on every C32107 device, before and regardless of the Bluetooth
            // type check.
            audioTuner.setAudioChannel(6, C32107.CHANNEL.AUX.value);
            // An unset property reads as "0", which leaves channels 2 and 3 unchanged.
            if (btChip.equals("2") || btChip.equals("4") || btChip.equals("6")) {
                audioTuner.setAudioChannel(2, C32107.CHANNEL.TV.value);
                audioTuner.setAudioChannel(3, C32107.CHANNEL.TV.value);
            }
            // Runs for every C32107 device, whatever the Bluetooth type.
            audioTuner.setPendingEq(0x8A, 2);
        } else if (audioTuner instanceof C3702) {
            ((C3702) audioTuner).applyCurve(C3702.VOLUME_CURVE, 124);
        }
    }

    @Override
    void setImageChannel(ImageDevice videoTuner) {
        // Adds nothing to the base image routing.
        super.setImageChannel(videoTuner);
    }

    @Override
    public void bootReady() {
        super.bootReady();
        // Runs after the base boot handling. The link command is sent right after the canbus start
        // request.
        JumpPage.delayedCanbusStart();
        ZLink.getInstance().sendCommand("ACTION_ENTER");
    }

    /**
     * Read by each acting fan-polling run. MCU on with target volume 30 returns true; volume 29,
     * or the MCU off, returns false.
     */
    @Override
    protected boolean testFan() {
        // When true, fan polling switches the fan on whatever the temperature.
        return DataMain.sMcuOn == 1 && DataSound.sVolDst >= 30;
    }

    @Override
    protected void config3188() {
        // Model 6 returns early and skips the spectrogram device, I2C port selection and
        // modeCodes[7].
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        // Only platforms other than 6 reach this assignment. configSofia writes the same value to
        // entry 7 for platform type 1.
        DataMain.VIDEO_ID_MAP_PORT[7] = 22;
    }

    @Override
    protected void config7731() {
        ModeHandler moduleImpl = DataChip.sChip;
        // Passes only for a non-null TvChipModule, because instanceof is false for null.
        if (!(moduleImpl == null || !(moduleImpl instanceof S7731))) {
            ((S7731) moduleImpl).setUsbActionMode(1);
            try {
                // UsbHdPort is read as an "a,b" pair. If the DVR port matches one entry, USB index
                // 0 gets the other: port 2 with "1,2" sets 1. Bad or short values throw, and the
                // catch leaves the index unchanged.
                int port = SystemProperties.getInt("persist.lsec7731.DVRHdPort", 0);
                String[] usbPorts = SystemProperties.get("ro.lsec7731.UsbHdPort", "0,0").split(",");
                // The port is compared as decimal text, so the entry "2" matches port 2, but " 2"
                // (from a space after the comma) does not.
                if (("" + port).equals(usbPorts[0])) {
                    ToolsJni.setUsbIndex(0, Integer.valueOf(Integer.valueOf(usbPorts[1]).intValue()));
                } else if (("" + port).equals(usbPorts[1])) {
                    ToolsJni.setUsbIndex(0, Integer.valueOf(Integer.valueOf(usbPorts[0]).intValue()));
                }
            } catch (Exception e) {
            }
        }
        // Base 7731 setup runs after the USB index step and before the sound overrides below.
        super.config7731();
        // Set after super so the base values do not overwrite them.
        DataSound.sVolDstMaxSetTemp = 100.0f;
        DataSound.sVolDstMaxClearTemp = 95.0f;
        DataSound.nSpectrumValueBaseOffset = 18;
        ScheduledCallbackQueue pool = DataBspKey.EHQ_KEY_POWER;
        // The queue is cleared before the two handlers are added, so repeated ready calls do not
        // leave extra handlers queued.
        pool.clearEventHandler();
        pool.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
        pool.addEventHandler(BspKeyFactory.getTempHandler(), 2000);
        // Fan polling is also started from configPX5, configSg9832 and configSofia.
        startFanPolling();
    }

    /**
     * The task captures the model id at post time and removes itself once the model changes.
     */
    public final void startFanPolling() {
        // Captured as a final local, so the anonymous task can compare it on every run.
        final int currentModel = DataChip.getPlatformId();
        HandlerCustomer.add1STick(new Runnable() {
            // Each started task keeps its own counter, so separately started tasks count
            // independently.
            public int counter = 0;

            @Override
            public void run() {
                if (DataChip.getPlatformId() != currentModel) {
                    // Once removed, the task stops for good. Polling resumes only if
                    // startFanPolling is called again.
                    HandlerCustomer.remove1STick(this);
                    return;
                }
                this.counter++;
                // Acts on every second run only.
                if (this.counter >= 2) {
                    this.counter = 0;
                    float temp = ToolkitPlatform.getCpuTemp();
                    // The cast truncates and the clamp caps: 45.9 gives 45, 300.7 gives 255.
                    HandlerMain.cpuTempCmd(ToolkitMath.clamp((int) temp, 0, 255));
                    // Evaluated on each acting run, so a change in MCU state or volume takes
                    // effect by the next run that acts.
                    boolean fanAuto = C_053_ZHAN.this.testFan();
                    // Hysteresis: on at fanTemperatures[1] or when shouldFanAuto is true, off only
                    // below fanTemperatures[0]. In between, the fan keeps its state.
                    if (fanAuto || temp >= C_053_ZHAN.this.tempsOffanCtl[1]) {
                        // Example with thresholds {60, 70}: 72 switches the fan on, 65 leaves it
                        // as it was, and 59 switches it off.
                        C_053_ZHAN.this.fanSwitch(true);
                    } else if (temp < C_053_ZHAN.this.tempsOffanCtl[0]) {
                        C_053_ZHAN.this.fanSwitch(false);
                    }
                }
            }
        });
    }

    @Override
    protected void config7862() {
        ModeHandler moduleImpl = DataChip.sChip;
        // Only a Chip instance gets the fan MCU setting, and the base 7862 setup runs in every
        // case. Platform 52 passes false, and every other platform passes true.
        if (!(moduleImpl == null || !(moduleImpl instanceof Chip))) {
            ((Chip) moduleImpl).setMcuForFanSwitch(!DataChip.isPlatform(52));
        }
        super.config7862();
    }

    public final void showToastOverSpeed(String desp) {
        // The view lookups below run only on this first call. A later call with the toast already
        // built only swaps the text.
        if (this.mToastOverSpeed == null) {
            // Duration 1 is Toast.LENGTH_LONG.
            this.mToastOverSpeed = Toast.makeText(App.getInstance(), desp, 1);
            LinearLayout linearLayout = (LinearLayout) this.mToastOverSpeed.getView();
            TextView tv = (TextView) this.mToastOverSpeed.getView().findViewById(android.R.id.message);
            // -65536 is opaque red (0xFFFF0000).
            tv.setTextColor(-65536);
            tv.setTextSize(30.0f);
            // Gravity 48 is Gravity.TOP, with the toast 150 px below the top edge.
            this.mToastOverSpeed.setGravity(48, 0, 150);
        } else {
            // A reused toast only changes its text; color, size and position stay from creation.
            this.mToastOverSpeed.setText(desp);
        }
        if (this.mToastOverSpeed != null) {
            // Each call shows the same toast again, so two calls in a row end with the text of the
            // second.
            this.mToastOverSpeed.show();
        }
    }

    @Override
    protected void config9853() {
        // Bluetooth licenses "3" and "4" are added with true before the mode list is rebuilt.
        ModuleLicense.getLicense().addBluetoothLicense("3", true);
        ModuleLicense.getLicense().addBluetoothLicense("4", true);
        // Entries 4–7 and 10–14 are set to -1. Entries 0–3, 8 and 9 keep their values.
        DataMain.APP_ID_SEQUENCE[4] = -1;
        DataMain.APP_ID_SEQUENCE[5] = -1;
        DataMain.APP_ID_SEQUENCE[6] = -1;
        DataMain.APP_ID_SEQUENCE[7] = -1;
        DataMain.APP_ID_SEQUENCE[10] = -1;
        DataMain.APP_ID_SEQUENCE[11] = -1;
        DataMain.APP_ID_SEQUENCE[12] = -1;
        DataMain.APP_ID_SEQUENCE[13] = -1;
        DataMain.APP_ID_SEQUENCE[14] = -1;
        ModeManager switcher = ModeManager.getManager(App.getInstance());
        // Delayed execution is switched on and the list cleared, then modes are added in index
        // order: 0, 1, 2 and 3, then either 4 alone or 4 and 5.
        switcher.setDelayExec(true);
        switcher.clear();
        // Read once. It decides both the radio entry and the BT audio and music entries.
        boolean hasMedia = JumpPage.hasMediaApp();
        if (hasMedia) {
            // With the media app installed, radio and music entries start com.valdetra.media.
            switcher.addMode(new ModeManager.Mode(0, 1, "com.valdetra.media", DataApp.sActionRadio));
        } else {
            switcher.addMode(new ModeManager.Mode(0, 1, DataApp.sAppRadioPrefix, DataApp.sActionRadio));
        }
        // Index 1 always opens the BT app and has no second number.
        switcher.addMode(new ModeManager.Mode(1, (Integer) null, DataApp.sAppBtPrefix, DataApp.sActionBt));
        if (hasMedia) {
            // With the media app, BT audio and music both open the media package with different
            // actions.
            switcher.addMode(new ModeManager.Mode(2, 3, "com.valdetra.media", "com.valdetra.btav"));
            switcher.addMode(new ModeManager.Mode(3, 8, "com.valdetra.media", DataApp.sActionAudioPlayer));
        } else {
            // Without the media app, BT audio opens a named activity inside the BT app.
            switcher.addMode(new ModeManager.Mode(2, 3, DataApp.sAppBtPrefix, "com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
            switcher.addMode(new ModeManager.Mode(3, 8, DataApp.sAppAudioPlayerPrefix, DataApp.sActionAudioPlayer));
        }
        // Defaults to true: the video entry is left out and Navi takes index 4, otherwise video is
        // 4 and Navi 5.
        boolean ignoreVideo = SystemProperties.getBoolean("sys.syu.mode_ignore_video", true);
        if (ignoreVideo) {
            switcher.addMode(new ModeManager.Mode(4, (Integer) null, "Navi", "Navi"));
        } else {
            switcher.addMode(new ModeManager.Mode(4, 9, DataApp.sAppVideoPlayerPrefix, DataApp.sActionVideoPlayer));
            switcher.addMode(new ModeManager.Mode(5, (Integer) null, "Navi", "Navi"));
        }
        Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        // Runs only for this exact audio property value.
        if (Utils.equals(SystemProperties.get("persist.sys.syu.audio", "defult"), "32107")) {
            // Drives IO 0 high only while app id 6 is current. Null events are ignored, and
            // non-null events must be Integer.
            EventMain.NE_CHANDE_APP_ID.addNotify(new INotify() {
                @Override
                public void onNotify(Object obj) {
                    if (obj != null) {
                        // Example: app id 6 writes 1 and app id 3 writes 0. A non-Integer payload
                        // throws ClassCastException.
                        ToolsJni.cmd_251_Normal_Io_Set(0, ((Integer) obj).intValue() == 6 ? 1 : 0);
                    }
                }
            });
            // Sets the initial IO level from the current app before any change event arrives.
            ToolsJni.cmd_251_Normal_Io_Set(0, DataMain.sAppId == 6 ? 1 : 0);
        }
        // Base 9853 setup runs after the mode list and the IO hook, and before the power-key queue
        // is rebuilt.
        super.config9853();
        // Cleared after super, so only the two handlers below remain queued.
        ScheduledCallbackQueue pool = DataBspKey.EHQ_KEY_POWER;
        pool.clearEventHandler();
        // Landscape queues navi then temp; portrait queues temp then data.
        boolean isPortrait = ToolkitPlatform.isScreenPort();
        if (!isPortrait) {
            // Landscape queues navi at -500 and temp at 2000. Portrait moves temp to -500 and adds
            // the MCU-on switch at 2000.
            pool.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
            pool.addEventHandler(BspKeyFactory.getTempHandler(), 2000);
        } else {
            pool.addEventHandler(BspKeyFactory.getTempHandler(), -500);
            pool.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
        }
        // Condition 7 is installed only when the property is false, which is its default.
        boolean hasUniversalVoice = Utils.getPropForBoolean("persist.syu.universal_voice", false);
        if (!hasUniversalVoice) {
            // Registered under id 7 only while universal voice is off; otherwise nothing here
            // registers id 7.
            KeyEventNotify.getInstance().setKeyEvent(7, new KeyEventNotify.IEvent() {
                @Override
                public boolean handle() {
                    // The BT app is launched only when it is not already on top. The delayed
                    // command below is posted in either case.
                    if (!JumpPage.isAppTop(DataApp.sAppBtPrefix)) {
                        JumpPage.activityByIntentName(DataApp.sActionBt);
                    }
                    // The command goes out 500 ms after the launch request. The condition always
                    // reports true.
                    HandlerRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HandlerMain.update(60, 7);
                        }
                    }, 500L);
                    return true;
                }
            });
        }
        KeyEventNotify.getInstance().setKeyEvent(8, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                // With the BT app on top, command 60/8 goes to the sound side; otherwise key 5 is
                // dispatched. Always reports true.
                if (JumpPage.isAppTop(DataApp.sAppBtPrefix)) {
                    HandlerMain.update(60, 8);
                } else {
                    KeyEventManager.getInstance().disphandleEvent(5);
                }
                return true;
            }
        });
    }

    @Override
    protected void configPX5() {
        // Fan polling starts right after the base PX5 chip init.
        HandlerChip.initPX5();
        startFanPolling();
        if (DataChip.getPlatformType() == 2) {
            // Only platform type 2 changes channel map entry 14; other types keep their existing
            // value.
            CmdSound8288.APP_ID_MAP_CHANNEL[14] = 6;
        }
    }

    @Override
    protected void configSg9832() {
        // super.configSg9832 is not called. The input group, fan polling and port entry 5 are set
        // here instead.
        HandlerChip.applyInputMode17Group();
        startFanPolling();
        DataMain.VIDEO_ID_MAP_PORT[5] = 2;
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        startFanPolling();
        // Group 1 uses the serial device on ttyS1 and copies mixer level 7 into level 4. Group 2
        // only adjusts tables. Other groups get just camera setup and fan polling.
        if (DataChip.getPlatformType() != 1) {
            if (DataChip.getPlatformType() == 2) {
                DataMain.VIDEO_ID_MAP_PORT[5] = 2;
                CmdSound8288.APP_ID_MAP_STATE[14] = 5;
                CmdSound8288.APP_ID_MAP_CHANNEL[14] = 6;
                CmdSound8288.APP_ID_MAP_VIDEO[14] = 2;
            }
        } else {
            DataChip.getPlatformId();
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            DataMain.VIDEO_ID_MAP_PORT[5] = 2;
            // Platform type 1 alone opens the 8202 DVD device, on /dev/ttyS1.
            ToolkitDev.setupDevDvd8202("/dev/ttyS1");
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
        }
    }

    /**
     * Example: mChipId 9 on a platform other than 52 returns 12, and mChipId 5 returns -1.
     */
    @Override
    int getExtraBlueMicGpio() {
        // Checked first, so model 52 returns 2 even when chipType is 9 or 13.
        if (this.mChipId == 7 || DataChip.isPlatform(52)) {
            return 2;
        }
        if (this.mChipId == 9 || this.mChipId == 13) {
            return 12;
        }
        // -1 means no pin for this chip.
        return -1;
    }

    @Override
    public void in() {
        // These statics are set before super.register2 so the base registration sees them.
        Configure.Property.HAND_BREAK_CTL_THIRD_VIDEO.setString("true");
        DataCustomer.sCustomerName = "ZHAN";
        DataStore.sCustomerStoreFlag = 83;
        // The hide-video checks in this class compare speed against a literal 20, not against this
        // field.
        DataMain.hideSpeedKmh = 20;
        DataMain.pollDelay = 1000;
        AudioDevice.audioFocusGain = 2;
        super.in();
        // Removed again in unregisterListeners.
        EventUtil.NE_GPS_SPEED.addNotify(this.OverSpeedTask, 0);
        // These Bluetooth and radio values are set after base registration, so they replace any
        // value the base assigned.
        DataBt.sKeyPhoneHandle = 1;
        DataBt.sKeyDialHandle = 3;
        DataRadio.timeFormat = 1;
        DataRadio.timeMode = 0;
        boolean isPortrait = ToolkitPlatform.isScreenPort();
        // Portrait builds no volume bar, so uiController stays null.
        if (!isPortrait) {
            int width = ObjApp.getWidth();
            int actualWidth = 800;
            // Width picks the asset folder: up to 900 gives 800, 901–1024 gives 1024, above 1024
            // gives 1280 (1920 gives 1280).
            if (width > 900) {
                actualWidth = 1024;
                if (width > 1024) {
                    actualWidth = 1280;
                }
            }
            // Assets load from ui/vol/zhan/<width>/. The folders 800, 1024 and 1280 each need
            // bar.png, bar_p.png and bk.png, while the icons and node.png sit directly in
            // ui/vol/zhan/. The bar maximum is sVolSrcMax as read at this moment.
            this.uiController = new VolumePopup.Builder().setResDir("ui/vol/zhan/").setGravity2(80).setOrientation2(0).setNormalIconName("unmute.png").setDimIconName("mute.png").setBarNormal(actualWidth + "/bar.png").setBarProgress(actualWidth + "/bar_p.png").setBackgroundSuffix(actualWidth + "/bk.png").setBarNode("node.png").setLabel("VOL ").setMaxValue(DataSound.sVolSrcMax).setShowIcon(true).setTextSize2(28).setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the icon passes -5 to volSrcCmd, and the decrease and increase
                    // callbacks pass -2 and -1.
                    HandlerSound.volSrcCmd(-5);
                }
            }).setProgressListener(new Bar.ProgressListener() {
                @Override
                public void onTouched() {
                    C_053_ZHAN.this.uiController.resetTimeout();
                }

                @Override
                public void onProgressChanged(int barValue, boolean isKnob) {
                }

                @Override
                public void onProgressDecreased() {
                    HandlerSound.volSrcCmd(-2);
                }

                @Override
                public void onProgressIncreased() {
                    HandlerSound.volSrcCmd(-1);
                }
            }).build();
            // The bar hides after 6 s without interaction; touching it restarts the timer.
            this.uiController.setTimeoutSeconds(6);
            // Volume and mute events are hooked to OverSpeed each time the bar becomes visible.
            this.uiController.setVisibilityListener(new VolumePopup.VisibilityListener() {
                @Override
                public void onShowChanged(boolean show) {
                    // Each show adds OverSpeed to both events again, and a hide removes nothing
                    // here.
                    if (show) {
                        EventSound.NE_VOL_SRC.addNotify(C_053_ZHAN.this.OverSpeed, 1);
                        EventSound.NE_MUTE_SRC.addNotify(C_053_ZHAN.this.OverSpeed, 1);
                    }
                }
            });
            // Handed to ObjApp only when built, so portrait registers no primary callback here.
            ObjApp.setPrimaryCallback(this.uiController);
        }
        // Set last, after the volume bar exists.
        DataMain.initialized = true;
    }

    @Override
    public void onCfg() {
        // Base configuration runs first. The brightness tables and the brightness handler are then
        // replaced.
        super.onCfg();
        int[] dayLevels = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfDay", ""));
        int[] nightLevels = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfNight", ""));
        // A level list needs at least three entries (index 2); otherwise the defaults apply.
        DataMain.sBrightLevelDayTable = Utils.checkIndex(dayLevels, 2) ? dayLevels : new int[]{10, 50, 100};
        DataMain.sBrightLevelNightTable = Utils.checkIndex(nightLevels, 2) ? nightLevels : new int[]{25, 75, 100};
        // Set after super.onCfg, so it replaces any value the base assigned.
        CarLink.getInstance().mCallActionType = 2;
        DataChip.getChipId();
        // Replaces the shared handler each time onCfg runs. It reads the tables from DataMain at
        // call time, so tables assigned later are used.
        DataMain.sEHBrightLevel = new IEventHandler() {
            @Override
            public boolean onHandle(int resultCode, int[] intResults, float[] floatResults, String[] strResults, Object userData) {
                // Only result -3 changes brightness; every other result is accepted unchanged.
                if (resultCode != -3) {
                    return true;
                }
                // sLamplet 0 picks the day table, and any other value picks the night table.
                int[] levels = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
                int levelCount = levels == null ? 0 : levels.length;
                // A null or empty table makes the step a no-op that still reports handled.
                if (levelCount == 0) {
                    return true;
                }
                // In auto mode, a first level of 0 switches brightness mode instead of stepping.
                if (DataMain.sBlackScreen == 1 && levels[0] == 0) {
                    HandlerMain.blackScreenCmd(0);
                    return true;
                }
                // Steps one position back from indexOfFirstGreater and wraps: with 3 levels, 0
                // gives 2 and 2 gives 1.
                int nextLevel = levels[(ToolkitBacklight.index4Down(levels, DataMain.sBrightLevel) + levelCount - 1) % levelCount];
                // Capped to the range 0 to sBrightLevelMax: with a max of 100, a level of 120
                // becomes 100.
                int finalB = ToolkitMath.clamp(nextLevel, 0, DataMain.sBrightLevelMax);
                // A clamped 0 switches brightness mode, waits 200 ms, then applies the last level
                // of the list.
                if (finalB == 0) {
                    HandlerMain.blackScreenCmd(1);
                    // Blocks the calling thread for 200 ms between the two commands.
                    ToolkitApp.threadSleep(200L);
                    // Example with the table {0, 50, 100} and sBlackScreen not 1: a step that
                    // lands on 0 sends blackScreenCmd(1) and then sets level 100.
                    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(levels[levelCount - 1], 0, DataMain.sBrightLevelMax));
                } else {
                    HandlerMain.brightLevelValueCmd(finalB);
                }
                return true;
            }
        };
    }
}
