/*
 * Configures one customer profile on top of CustomerBase, which calls the overridden hooks. The
 * constructor and preInit set a hardware parameter and a fan pair, and setupCustomerInfo writes
 * the profile name and store flag. The chip hooks (config3188, config7731, config9853,
 * setImageChannel, onConfig) open devices, route video and sound, build the on-screen volume bar,
 * bind keys and load the gesture table. bootReady starts companion services, binds two keys and
 * registers SoundBroadcastReceiver, which hands three extra arrays to HandlerVa. State is shared
 * through static fields of DataMain, DataSound, DataBt and similar classes rather than through
 * this object, so whichever hook writes such a field last decides its value.
 */
package module.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;

import app.App;
import bsp.BspKeyFactory;
import bsp.DataBspKey;
import module.amp.HandlerAmp;
import app.bluetooth.BtState;
import store.DataStore;
import chip.DataChip;
import app.ObjApp;
import module.gesture.GestureModule;
import base.event.KeyEvent;
import base.event.KeyEventNotify;
import base.event.KeyEventManager;
import module.video.V2850;
import module.sensor.ModuleSensor;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.HandlerVa;
import module.sound.EventSound;
import app.sound.EqState;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.sound.HandlerSound;
import util.JumpPage;
import util.HandlerUI;
import app.util.ScheduledCallbackQueue;
import util.Utils;
import util.IEventHandler;
import util.ToolkitPlatform;

import module.video2.Chip2850;

import module.sound.AudioDevice;
import module.sound.C32107;
import module.sound.C32107S;

import dev.DataDev;
import dev.ToolkitDev;

import ui.Bar;
import ui.Popup;
import ui.VolumePopup;
import module.bt.DataBt;
import module.sound.DataSound;

/**
 * Board variant "TZY" with an on-screen volume bar, key mapping,
 * extra service startup and EQ presets.
 */
public class C_095_TZY extends CustomerBase {

    /**
     * Runs at construction, so hardwareXParam is already 1 before any lifecycle hook of this
     * object is called.
     */
    public C_095_TZY() {
        DataSound.hardwareXParam = 1;
    }

    // Variant mode: serial port enabled flag
    public int serialEnabled = 0;

    /**
     * Stays null until bootReady creates it and registers it on the application context.
     */
    public SoundBroadcastReceiver soundReceiver = null;

    @Override
    protected void preInit() {
        // Replaces the inherited two-value tempsOffanCtl array with 60 and 65 when preInit runs.
        tempsOffanCtl = new int[] { 60, 65 };
    }
    /**
     * Keeps the base routing for every device; only a V2850 also gets image channel 5 set to 1,
     * and onConfig does the same for a Chip2850.
     */
    @Override
    void setImageChannel(module.video.ImageDevice saiImageController1) {
        super.setImageChannel(saiImageController1);
        if (saiImageController1 instanceof V2850) {
            saiImageController1.setImageChannel(5, 1);
        }
    }

    @Override
    void setupCustomerInfo() {
        // Store flag 180150002 is the same value the KH and HLTX profiles write; needInitSound is
        // raised and reverseStream forced off.
        DataCustomer.sCustomerName = "TZY";

        DataStore.sCustomerStoreFlag = 180150002;
        DataMain.needInitSound = true;
        DataMain.reverseStream = false;
    }

    @Override
    public void bootReady() {
        // Base boot work runs first; then five services are started by explicit component and
        // three by action and package, before the receiver and key bindings are set up.
        super.bootReady();
        JumpPage.serviceByComponent("com.yf.teyesspotif", "com.yf.teyesspotif.TeyesSpotifyService");
        JumpPage.serviceByComponent("ru.teyes.update", "ru.teyes.update.service.SocketService");
        JumpPage.serviceByComponent("cn.teyes.online", "cn.teyes.online.service.SocketService");
        JumpPage.serviceByComponent("com.valdetra.rearcamera", "com.valdetra.fourcamera.ServiceCamera");
        JumpPage.serviceByComponent("mdm.tw.com.mdm", "mdm.tw.com.mdm.services.MyService");
        JumpPage.serviceByActionAndPkg("com.teyes.carkit.service.StartUvcService", "com.teyes.carkit");
        JumpPage.serviceByActionAndPkg("action.UartBrocastReceive", "com.tpms3");
        JumpPage.serviceByActionAndPkg("com.angel.Android.MUSIC", "com.lodark.freetravel");

        // Created here rather than in the constructor, so soundReceiver is null before boot; the
        // filter admits one action, which onReceive checks again before forwarding.
        soundReceiver = new SoundBroadcastReceiver();
        App.getInstance()
                .registerReceiver(soundReceiver, new IntentFilter("com.valdetra.Turkey_Va"));

        // The install check runs once per bootReady: if the package is missing now, key 7 stays
        // unbound even if it is installed later, until bootReady runs again.
        if (JumpPage.isInstalled(
                App.getInstance(), "vn.autoai.android")) {
            KeyEventNotify.getInstance()
                    .setKeyEvent(7, new KeyEventNotify.IEvent() {
                        @Override
                        public boolean handle() {
                            // Launches the package by name and returns true in every case.
                            JumpPage.startApplicationByPkg("vn.autoai.android");
                            return true;
                        }
                    });
        }
        // Key 539 opens a fixed activity by explicit component on click; its long-click callback
        // does nothing and returns false.
        KeyEventManager.getInstance().addKeyEvent(539, new KeyEvent() {
            @Override
            public boolean onClick(int index) {
                JumpPage.startActivityWithComp("com.valdetra.camera360", "com.valdetra.exdvr.act.ActExDvr");
                return true;
            }

            @Override
            public boolean onLongClick(int keyCode, int duration) {
                return false;
            }
        });

    }

    @Override
    protected void config3188() {
        // Platform id 6 takes the else branch; every other id opens the spectrogram device and
        // selects the I2C port, and id 7 also loads the channel map from defChannelMapPx3FL.
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // serialEnabled starts at 0, so the amplifier on /dev/ttyS0 is set up only if the
            // field is non-zero when this hook runs; HandlerAmp then gets module id 1.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 0x1C200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        } else {
            // On platform 6 the video port at index 3 is remapped to 6 and CmdSound8288 loads its
            // 5008 configuration and volume table before the DVD device is opened on /dev/ttyS0.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
        // Checked after both platform branches, so jumpBtPageEnable is set whenever isScreenPort
        // holds, whatever the platform id.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void config7731() {
        // Order matters: the volume bar and the bindings for keys 11 and 12 are set before
        // super.config7731, and setSoundMapping runs after it so its gesture table is applied
        // last.
        buildVolumeBar();
        KeyEventNotify.getInstance().setKeyEvent(11, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                // Key 11 writes 123 and key 12 writes 122 to the MCU with the same first two
                // arguments; both handlers return true.
                ToolkitDev.writeMcu(1, 0, 123);
                return true;
            }
        });
        KeyEventNotify.getInstance().setKeyEvent(12, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                ToolkitDev.writeMcu(1, 0, 122);
                return true;
            }
        });
        super.config7731();
        setSoundMapping();
    }

    /**
     * Builds a new volume popup sized for the current screen and installs it as ObjApp's primary
     * callback; calling it again first detaches the resource provider from the popup ObjApp
     * already holds.
     */
    public final void buildVolumeBar() {
        // Only a previous popup that is a VolumePopup has its provider cleared; null or any other
        // Popup type is left alone.
        if (ObjApp.getUiVol()!=null
                && ObjApp.getUiVol() instanceof VolumePopup) {
            ((VolumePopup) ObjApp.getUiVol()).setResourceProvider(null);
        }

        //创建VolumePopup屏显音量条控件
        VolumePopup.ValueProvider provider = new VolumePopup.ValueProvider() {
            // Starts at 24, but getLabel overwrites it, and the builder chain calls getLabel
            // inside setResDir before setTextSize2 reads getLevel, so the text size is 38 or 28,
            // never 24.
            public int level = 24;

            @Override
            public int getLevel() {
                return level;
            }

            @Override
            public String getLabel(int width, int height) {
                String path;
                // Only the width decides: 1920 or wider picks the 2000 folder and level 38, so a
                // 1920 by 720 screen gets text size 38, while 1280 picks the 1280 folder and level
                // 28; the height argument is ignored.
                if (width >= 1920) {
                    path = "ui/vol/tzy_htop/" + "2000/";
                    level = 38;
                } else {
                    path = "ui/vol/tzy_htop/" + "1280/";
                    level = 28;
                }
                return path;
            }
        };
        // Icon and text left margins follow the same width test: 34 and 82 below 1920, 50 and 122
        // from 1920 up; the other three Rect sides are passed as -1.
        int left = 34;
        int right = 82;
            if (ObjApp.getWidth() >= 1920) {
                left = 50;
                right = 122;
            }
        // Builder values such as DataSound.sVolSrcMax are read once here, so a later change to the
        // maximum does not reach this popup until buildVolumeBar runs again.
        final VolumePopup popup = new VolumePopup.Builder().setResDir(provider.getLabel(ObjApp.getWidth(),ObjApp.getHeight()))
                .setGravity2(Gravity.TOP).setOrientation2(1)
                .setNormalIconName("mute.png")
                .setDimIconName("unmute.png")
                .setBarNormal("bar.png")
                .setBarProgress("bar_p.png")
                .setMaxValue(DataSound.sVolSrcMax)
                .setColors(new int[] { Color.BLACK, Color.WHITE })
                .setTextMargin(new Rect(right, -1, -1, -1))
                .setIconMargin(new Rect(left, -1, -1, -1))
                .setShowIcon(true)
                .setTextSize2(provider.getLevel())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click sends volSrcCmd(-5), a fixed argument that does not depend on
                        // the bar position.
                        HandlerSound.volSrcCmd(-5);
                    }
                })
                .setProgressListener(new Bar.ProgressListener() {
                    @Override
                    public void onProgressIncreased() {}

                    @Override
                    public void onProgressDecreased() {}

                    @Override
                    public void onProgressChanged(int progress, boolean touched) {
                        // Only changes flagged as touched become volume commands; a progress
                        // change with touched false sends nothing.
                        if (touched) {
                            HandlerSound.volSrcCmd(progress);
                        }
                    }
                    @Override
                    public void onTouched() {
                        // Resets the timeout of the popup ObjApp currently holds, found through
                        // getUiVol, and only if that popup is a VolumePopup.
                        Popup popup = ObjApp.getUiVol();
                        if (popup instanceof VolumePopup) {
                            ((VolumePopup) popup).resetTimeout();
                        }
                    }
                })
                .build();
        popup.setResourceProvider(provider);
        // The popup timeout is 3 seconds; onTouched restarts it.
        popup.setTimeoutSeconds(3);

        // Copies the current source volume into the popup and marks it muted only when sMuteSrc is
        // exactly 1, so 0 and 2 both show unmuted.
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                VolumePopup prov = popup;
                if (prov != null) {
                    prov.setLevel(DataSound.sVolSrc, DataSound.sMuteSrc == 1);
                }
            }
        };

        // Event notifications run this dispatcher, which posts updater to HandlerUI, so setLevel
        // runs on that handler's thread rather than on the notifying thread.
        final Runnable dispatcher = new Runnable() {
            @Override
            public void run() {
                HandlerUI.getInstance().post(updater);
            }
        };

        popup.setVisibilityListener(new VolumePopup.VisibilityListener() {
            @Override
            public void onShowChanged(boolean visible) {
                // Volume and mute notifications are added each time the popup becomes visible; the
                // hidden transition does nothing here.
                if (visible) {
                    EventSound.NE_VOL_SRC.addNotify(dispatcher, 1);
                    EventSound.NE_MUTE_SRC.addNotify(dispatcher, 1);
                }
            }
        });
        // Installed last, after provider, timeout and visibility listener are in place, so the
        // popup ObjApp receives is fully configured.
        ObjApp.setPrimaryCallback(popup);
    }

    /**
     * Maps key codes to default functions and passes the table to GestureModule with false; only
     * the entries for keys 25 and 28 depend on ro.fota.device.
     */
    public void setSoundMapping(){
        GestureModule gestureManager = GestureModule.getInstance();
        SparseIntArray intArray = new SparseIntArray();
        intArray.clear();
        intArray.put(21,88);
        intArray.put(22,87);
        intArray.put(24,24);
        intArray.put(23,25);
        intArray.put(27,91);
        intArray.put(26,525);
        // A device value containing vn maps key 25 to 3 and adds key 28 to 556; any other value,
        // including the default, maps 25 to 556 and leaves 28 unmapped.
        if (Utils.getPropForString("ro.fota.device","").contains("vn")) {
            intArray.put(25,3);
            intArray.put(28,556);
        }else {
            intArray.put(25,556);
        }
        gestureManager.setDefFuncEnable(intArray, false);
    }

    /**
     * Clears AudioDevice.flagEnabled before the base runs, then loads the sensor and, when
     * persist.fyt.pakistan is true, applies regional sound and key settings and rebuilds the
     * power-key handlers.
     */
    @Override
    public void disablePopAudioFlag() {
        AudioDevice.flagEnabled = false;
        super.disablePopAudioFlag();
        Log.e("Gyro", "-------- TZY Load Start: ");
        String value = Utils.getPropForString("ro.ls.gyro", "NULLLL");
        // NULLLL is only a sentinel for an unset ro.ls.gyro: an unset property loads sensor type
        // 1, any set value loads type 2.
        ModuleSensor.getInstance().loadSensor("NULLLL".equals(value) ? 1 : 2);
        boolean isPak = Utils.getPropForBoolean("persist.fyt.pakistan", false);
        if (isPak) {
            Log.e("Dorin", "-------- persist.fyt.pakistan: ");
            String ui = Utils.getPropForString("persist.lsec.tzyui11", "");
            // Both C32107 and C32107S high-pass defaults become 120 only when the UI property
            // equals syu; otherwise their defaults are left unchanged.
            if (Utils.equals(ui, "syu")) {
                C32107.defaultHpfFreq = 120;
                C32107S.defaultHpfFreq = 120;
            }
            DataMain.regionMode = 1;
            setupKeyEvent(new int[] { 0, 65, 90 }, new int[] { 0, 60, 85 });
            ScheduledCallbackQueue h = DataBspKey.EHQ_KEY_POWER;
            // Existing power-key handlers are cleared first, so only the two added here remain:
            // the code-0 handler registered with -500 and mcuOnSwitch registered with 2000.
            h.clearEventHandler();
            h.addEventHandler(new IEventHandler() {
                @Override
                public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra) {
                    // For code 0 the brightness callback, when present, gets -3 with no payload;
                    // without one, resetMain runs instead. Other codes do nothing, and false is
                    // returned in every case.
                    if (code == 0) {
                        IEventHandler callback = DataMain.sEHBrightLevel;
                        if (callback != null) {
                            callback.onHandle(-3, null, null, null, null);
                        } else {
                            HandlerMain.resetMain();
                        }
                    }
                    return false;
                }
            }, -500);
            h.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
        }
    }

    @Override
    protected void config9853() {
        // Same start as config7731, with the same key bindings and gesture table placed around
        // super.config9853; afterwards an EQ preset is loaded for one factory setup.
        buildVolumeBar();
        KeyEventNotify.getInstance().setKeyEvent(11, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                ToolkitDev.writeMcu(1, 0, 123);
                return true;
            }
        });
        KeyEventNotify.getInstance().setKeyEvent(12, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                ToolkitDev.writeMcu(1, 0, 122);
                return true;
            }
        });
        super.config9853();
        setSoundMapping();
        // Both properties must match: project 0 from the int property, whose default is -1, and
        // audio exactly 7604; an unset property never matches, so the EQ is left alone.
        int project = Utils.getPropForInt("sys.syu.vehicle_factory_project", -1);
        String audio = SystemProperties.get("persist.sys.syu.audio", "");
        if (project == 0 && ("7604".equals(audio))) {
            // 36 triples in ascending order of their first value, from 20 up to 20000; the second
            // value is 0 except -2 at 5000, -3 at 7500 and -4 at 9000, and the third is always 0.
            AudioDevice.getInstance().setEqData(new int[]{
                    20, 0, 0,
                    24, 0, 0,
                    29, 0, 0,
                    36, 0, 0,
                    45, 0, 0,
                    53, 0, 0,
                    65, 0, 0,
                    80, 0, 0,
                    100, 0, 0,
                    120, 0, 0,
                    140, 0, 0,
                    170, 0, 0,
                    210, 0, 0,
                    260, 0, 0,
                    320, 0, 0,
                    390, 0, 0,
                    470, 0, 0,
                    570, 0, 0,
                    700, 0, 0,
                    850, 0, 0,
                    1000, 0, 0,
                    1300, 0, 0,
                    1600, 0, 0,
                    1900, 0, 0,
                    2300, 0, 0,
                    2800, 0, 0,
                    3400, 0, 0,
                    4100, 0, 0,
                    5000, -2, 0,
                    6100, 0, 0,
                    7500, -3, 0,
                    9000, -4, 0,
                    11000, 0, 0,
                    14000, 0, 0,
                    17000, 0, 0,
                    20000, 0, 0
            });

            // Custom slot 1 uses the same 36 first values; each second value is 10 minus the
            // matching setEqData value, so 5000 gets 12, 7500 gets 13 and 9000 gets 14, and every
            // third value is 0x28.
            AudioDevice.getInstance().putCustomEq(1, new int[]{
                    20, 10, 0x28,
                    24, 10, 0x28,
                    29, 10, 0x28,
                    36, 10, 0x28,
                    45, 10, 0x28,
                    53, 10, 0x28,
                    65, 10, 0x28,
                    80, 10, 0x28,
                    100, 10, 0x28,
                    120, 10, 0x28,
                    140, 10, 0x28,
                    170, 10, 0x28,
                    210, 10, 0x28,
                    260, 10, 0x28,
                    320, 10, 0x28,
                    390, 10, 0x28,
                    470, 10, 0x28,
                    570, 10, 0x28,
                    700, 10, 0x28,
                    850, 10, 0x28,
                    1000, 10, 0x28,
                    1300, 10, 0x28,
                    1600, 10, 0x28,
                    1900, 10, 0x28,
                    2300, 10, 0x28,
                    2800, 10, 0x28,
                    3400, 10, 0x28,
                    4100, 10, 0x28,
                    5000, 12, 0x28,
                    6100, 10, 0x28,
                    7500, 13, 0x28,
                    9000, 14, 0x28,
                    11000, 10, 0x28,
                    14000, 10, 0x28,
                    17000, 10, 0x28,
                    20000, 10, 0x28, });
        }

    }

    @Override
    protected void config9863() {
        super.config9863();
    }

    @Override
    public void onConfig(module.video2.ImageDevice2 saiImageController1) {
        // Base setup runs even for a null device; only afterwards does null return early, and a
        // Chip2850 then gets image channel 5 set to 1, matching setImageChannel for a V2850.
        super.onConfig(saiImageController1);
        if (saiImageController1 == null)
            return;
        if (saiImageController1 instanceof Chip2850) {
            saiImageController1.setImageChannel(5, 1);
        }

    }

    @Override
    public void in() {
        // Base in runs first; then screen-port devices get 50 as both day and night brightness
        // minimums, and normalVolume is set to 1 on every device.
        super.in();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        DataBt.normalVolume = 1;
    }

    @Override
    protected boolean isMatchMcuVersion(){
        // Reports every MCU version as matching.
        return  true;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the enclosing profile.
     */
    public class SoundBroadcastReceiver extends BroadcastReceiver {
        public SoundBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again before forwarding; a missing ints, flts or strs extra
            // reaches vaCmd as null, since Intent's array getters return null for absent keys.
            if ("com.valdetra.Turkey_Va".equals(intent.getAction())) {
                HandlerVa.vaCmd(intent.getIntArrayExtra("ints"),
                        intent.getFloatArrayExtra("flts"),
                        intent.getStringArrayExtra("strs"));
            }
        }
    }
}
