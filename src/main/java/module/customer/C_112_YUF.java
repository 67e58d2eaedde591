/*
 * Extends the C_001_FYT profile with a brightness bar and a volume bar, extra key bindings, a
 * source-mode list, LED colour sync and a watcher on the mobile link. The constructor only creates
 * runnables; in() builds both popups, so they are null before it runs, which is why the key
 * handlers and update tasks test for null. Updates reach a popup in two steps: an event
 * notification runs a post runnable, which posts the real refresh to HandlerUI. setupCustomerInfo
 * writes static radio, sound and mode settings and binds keys; setAudioChannel, setImageChannel
 * and onConfig route devices by system properties, and onCfg loads the day and night brightness
 * tables.
 */
package module.customer;

import android.util.SparseIntArray;
import android.view.View;

import app.App;

import com.valdetra.jni.ToolsJni;

import module.sound.AudioDevice;
import module.sound.C32107;
import module.sound.ToneControlDevice;

import ui.Bar;
import ui.VolumePopup;

import module.sound.EventSound;
import module.sound.HandlerSound;
import plugins.CarLink;
import app.DataApp;
import app.ObjApp;
import module.video2.ImageDevice2;
import module.video2.Chip2850;
import module.gesture.GestureModule;
import module.video.V2850;
import module.video.ImageDevice;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import base.event.ModeManager;
import module.radio.DataRadio;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import store.DataStore;
import util.JumpPage;
import util.HandlerHelper;
import util.HandlerUI;
import util.Utils;
import util.ToolkitPlatform;
import chip.HandlerChip;
import chip.DataChip;
import module.sound.DataSound;

/**
 * Mode with brightness and volume popups, extra key handlers, LED colour sync and a link-state
 * watcher. Both popups are built in register2 and are null until then, so every task that uses
 * them checks for null first.
 */
public class C_112_YUF extends C_001_FYT {
    /**
     * 37 entries that strictly decrease from index 0 to 36; applied only to a ToneControlDevice.
     */
    public static final int[] volumeTable = new int[]{96, 90, 76, 68, 61, 56, 53, 50, 47, 45, 43, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16};
    /**
     * Null until in() builds it; both brightness keys and showBrightnessBar test for null before
     * using it.
     */
    public VolumePopup brightnessPopup;
    /**
     * True only while the user is dragging the brightness bar; it is cleared when the popup hides.
     */
    public boolean brightnessDragging;
    public Runnable showBrightnessBar;
    /**
     * Run by the NE_BACKLIGHT notification added in in(); it only forwards showBrightnessBar to
     * HandlerUI.
     */
    public Runnable postBrightnessUpdate;
    public Runnable refreshVolumeBar;
    /**
     * Run by the volume and mute notifications that are added when volumePopup becomes visible.
     */
    public Runnable postVolumeUpdate;
    /**
     * Sends 165 to the MCU; stateWatcher schedules it 2000 ms after a change where the previous
     * link mode was 0 and the link state is now 3.
     */
    public final Runnable ledOffTask;
    /**
     * Registered on NE_MOBILE_LINK in in(); it keeps the previous link mode and state and acts
     * only when either one changes.
     */
    public Runnable stateWatcher;
    /**
     * Runs on NE_MCU_ON notifications only after bootReady has added it.
     */
    public final Runnable ledColorSync;
    /**
     * Null until in(); refreshVolumeBar tests for null before using it.
     */
    public VolumePopup volumePopup;

    public C_112_YUF() {
        this.brightnessDragging = false;
        this.showBrightnessBar = new Runnable() {
            @Override
            public void run() {
                // The popup is shown only during a user drag; otherwise only its level is set.
                if (C_112_YUF.this.brightnessPopup != null) {
                    if (C_112_YUF.this.brightnessDragging) {
                        C_112_YUF.this.brightnessPopup.show();
                    }

                    // The level is written on every run, whether the popup is shown or not, always
                    // with the mute flag false.
                    C_112_YUF.this.brightnessPopup.setLevel(DataMain.sBrightLevel, false);
                }

            }
        };
        this.postBrightnessUpdate = new Runnable() {
            @Override
            public void run() {
                // Posts the popup work to this handler instead of running it on the thread that
                // scheduled the update.
                HandlerUI.getInstance().post(C_112_YUF.this.showBrightnessBar);
            }
        };
        this.refreshVolumeBar = new Runnable() {
            @Override
            public void run() {
                // Shows the current source volume and passes muted only when sMuteSrc is exactly
                // 1.
                if (C_112_YUF.this.volumePopup != null) {
                    // The second argument is true only when loopIndex is 1.
                    C_112_YUF.this.volumePopup.setLevel(DataSound.sVolSrc, DataSound.sMuteSrc == 1);
                }

            }
        };
        this.postVolumeUpdate = new Runnable() {
            @Override
            public void run() {
                // Like postBrightnessUpdate, it only posts the real refresh to HandlerUI.
                HandlerUI.getInstance().post(C_112_YUF.this.refreshVolumeBar);
            }
        };
        this.ledOffTask = new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(1, 0, 165);
            }
        };
        this.stateWatcher = new Runnable() {
            // lastState holds the previous linkMode and lastMode holds the previous linkState.
            // With starting values of -1 and 3, the first run counts as a change unless linkMode
            // is -1 and linkState is 3.
            public int lastState = -1;
            public int lastMode = 3;

            @Override
            public void run() {
                ModuleMain controller = ModuleMain.getInstance();
                // Example from the starting pair (-1, 3): link mode 0 with state 1 is a change but
                // the previous mode is -1, so nothing is posted and the pair becomes (0, 1); a
                // later state 3 with mode 0 finds previous mode 0, so ledOffTask is scheduled and
                // the pair becomes (0, 3). A run with an unchanged pair does nothing.
                if (controller.mLinkMode != this.lastState || controller.mLinkState != this.lastMode) {
                    // Fires when the previous linkMode was 0 and linkState is now 3. ledOffTask is
                    // posted twice, the second time with a 2000 ms delay.
                    if (this.lastState == 0 && controller.mLinkState == 3) {
                        // Any pending ledOffTask is removed before the new post, so several quick
                        // transitions leave a single run 2000 ms after the latest one.
                        HandlerHelper.removeCallbacks(C_112_YUF.this.ledOffTask);
                        HandlerHelper.postDelayed(C_112_YUF.this.ledOffTask, 2000L);
                    }

                    // Both values are stored together after any change, so the next run compares
                    // against the current pair.
                    this.lastState = controller.mLinkMode;
                    this.lastMode = controller.mLinkState;
                }

            }
        };
        this.ledColorSync = new Runnable() {
            @Override
            public void run() {
                // The queried LED value is only tested for non-zero; the colour index passed on
                // equals sMcuOn.
                int mode = ToolsJni.cmd_17_get_led_colors();
                // Nothing is updated when the LED query returns 0 or when mcuOn is neither 0 nor
                // 1.
                if (mode != 0 && DataMain.sMcuOn == 0) {
                    ToolkitPlatform.updateLedColor(0);
                } else if (mode != 0 && DataMain.sMcuOn == 1) {
                    ToolkitPlatform.updateLedColor(1);
                }

            }
        };
    }

    @Override
    void setAudioChannel(AudioDevice audioDevice) {
        // Base routing runs first; the property is read once and compared as exact strings. For
        // example, type 4 on a C32107 gives param 6 AUX and params 2 and 3 TV.
        super.setAudioChannel(audioDevice);
        // Defaults to "0", which matches none of the types checked below, so the extra routing is
        // skipped.
        String type = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        // Only one device family is handled; a device that is neither C32107 nor ToneControlDevice
        // keeps the base routing alone.
        if (audioDevice instanceof C32107) {
            audioDevice.setAudioChannel(6, C32107.CHANNEL.AUX.value);
            // Types 2, 4, 6 and 7 route params 2 and 3 to TV. Param 6 is set to AUX for every
            // type.
            if (type.equals("2") || type.equals("4") || type.equals("6") || type.equals("7")) {
                C32107.CHANNEL channel = C32107.CHANNEL.TV;
                audioDevice.setAudioChannel(2, channel.value);
                audioDevice.setAudioChannel(3, channel.value);
            }
        } else if (audioDevice instanceof ToneControlDevice) {
            // Only a tone-control device gets the static volume table.
            AudioDevice.setStaticVolumeTable(volumeTable);
            if (type.equals("2") || type.equals("4") || type.equals("6") || type.equals("7")) {
                // ToneControlDevice channels pass their code field, where C32107 channels pass
                // value.
                ToneControlDevice.CHANNEL channel = ToneControlDevice.CHANNEL.IN4;
                audioDevice.setAudioChannel(2, channel.code);
                audioDevice.setAudioChannel(3, channel.code);
            }
        }

    }

    @Override
    void setImageChannel(ImageDevice imagerDevice) {
        super.setImageChannel(imagerDevice);
        // Only a V2850 is adjusted here; onConfig applies the same property rules to a Chip2850.
        if (imagerDevice instanceof V2850) {
            // If the bbatype property is non-empty, only adjust 5 is set, to 2. Otherwise adjust 5
            // is 3 when the uiid property is 2 and 4 for any other value, and adjusts 4 and 7 are
            // set to 2.
            if (!Utils.isEmptyStr(Utils.getPropForString("persist.lsec.bbatype", ""))) {
                imagerDevice.setImageChannel(5, 2);
            } else {
                // A missing uiid reads as 0, so channel 5 is set to 4.
                if (Utils.getPropForInt("ro.fyt.uiid", 0) == 2) {
                    imagerDevice.setImageChannel(5, 3);
                } else {
                    imagerDevice.setImageChannel(5, 4);
                }

                imagerDevice.setImageChannel(4, 2);
                imagerDevice.setImageChannel(7, 2);
            }
        }

    }

    @Override
    void setupCustomerInfo() {
        // Static defaults for radio mode, fallback mode and the C32107 sub high-pass and low-pass
        // filters are written before the profile name and store flag.
        DataRadio.defaultMode = 0;
        DataRadio.fallbackMode = 1;
        C32107.defaultSubHpfFreq = 3;
        C32107.defaultSubLpfFreq = 10;
        // 37 entries, the same count as volumeTable.
        C32107.volumeBoostTable = new int[]{0, 26, 24, 22, 21, 20, 19, 18, 17, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 13, 11, 9, 7, 5, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        DataMain.sLastTopThirdPlayerIsMutex = true;
        DataCustomer.sCustomerName = "YUF";
        DataStore.sCustomerStoreFlag = 274;
        // Ambient is enabled on every model except 61.
        ModuleMain.getInstance().setAmbientEnabled(!DataChip.isPlatform(61));
        // The mode list is rebuilt in the order of ids 0, 1, 4, 2, 3, 5; mode 4 also names an
        // activity class alongside its action.
        ModeManager switcher = ModeManager.getManager(App.getInstance());
        // Cleared first, so running this again replaces the mode list instead of appending to it.
        switcher.clear();
        switcher.addMode(new ModeManager.Mode(0, 1, DataApp.sAppRadioPrefix, DataApp.sActionRadio));
        // The (Integer) cast gives the null a type, so the call resolves to the constructor whose
        // second parameter is an Integer.
        switcher.addMode(new ModeManager.Mode(1, (Integer) null, DataApp.sAppBtPrefix, DataApp.sActionBt));
        switcher.addMode(new ModeManager.Mode(4, 3, DataApp.sAppBtPrefix, "com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
        switcher.addMode(new ModeManager.Mode(2, 8, DataApp.sAppAudioPlayerPrefix, DataApp.sActionAudioPlayer));
        switcher.addMode(new ModeManager.Mode(3, 9, DataApp.sAppVideoPlayerPrefix, DataApp.sActionVideoPlayer));
        switcher.addMode(new ModeManager.Mode(5, (Integer) null, "Navi", "Navi"));
        // Key 25 goes to function 569 and key 26 to 570, both of which show the brightness popup;
        // 33 goes to 572, the EQ dialog key, and 34 to 571, which gets no handler in this class.
        GestureModule gestureManager = GestureModule.getInstance();
        SparseIntArray array = new SparseIntArray();
        array.clear();
        // Keys 23 and 24 both map to 4. Keys 25, 26 and 33 map to 569, 570 and 572, which get
        // handlers below.
        array.put(23, 4);
        array.put(24, 4);
        array.put(22, 3);
        array.put(21, 187);
        array.put(25, 569);
        array.put(26, 570);
        array.put(27, 25);
        array.put(28, 24);
        array.put(33, 572);
        array.put(34, 571);
        gestureManager.setDefFuncEnable(array, false);
        // 572 returns true only when isModeAtLeast(7) holds and the EQ dialog service has been
        // started; otherwise it returns false.
        KeyEventManager.getInstance().addKeyEvent(572, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                // The EQ dialog service starts only when HandlerChip.fromChip(7) holds, and only
                // then is true returned.
                if (HandlerChip.fromChip(7)) {
                    JumpPage.serviceByActionAndPkg("com.valdetra.eq.dialog", "com.valdetra.eq");
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onLongClick(int keyCode, int flags) {
                return false;
            }
        });
        KeyEventManager.getInstance().addKeyEvent(569, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                // 569 and 570 both just show the brightness popup, if it exists, and still return
                // false.
                if (C_112_YUF.this.brightnessPopup != null) {
                    C_112_YUF.this.brightnessPopup.show();
                }

                // Returns false even after showing the popup.
                return false;
            }

            @Override
            public boolean onLongClick(int keyCode, int flags) {
                return false;
            }
        });
        KeyEventManager.getInstance().addKeyEvent(570, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                if (C_112_YUF.this.brightnessPopup != null) {
                    C_112_YUF.this.brightnessPopup.show();
                }

                return false;
            }

            @Override
            public boolean onLongClick(int keyCode, int flags) {
                return false;
            }
        });
        // Key 520 launches a fixed activity only if its package is installed, checked again on
        // every click.
        KeyEventManager.getInstance().addKeyEvent(520, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                // Returns false without launching anything when the target package is not
                // installed.
                if (!JumpPage.isInstalled("com.synmoon.carkit")) {
                    return false;
                } else {
                    JumpPage.startActivityWithComp("com.synmoon.carkit", "com.synmoon.carkit.activity.MainActivity");
                    return true;
                }
            }

            @Override
            public boolean onLongClick(int keyCode, int flags) {
                return false;
            }
        });
        KeyEventManager.getInstance().addKeyEvent(539, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                // Returns false when the camera package is disabled. If it is already on top,
                // launchOrRestore is used instead of starting its launch activity.
                if (JumpPage.isInstalled(App.getInstance(), "com.valdetra.rearcamera")) {
                    // The install check uses the application context on each click; when the
                    // package is not on top its launch activity is started, otherwise
                    // launchOrRestore is called, and true is returned either way.
                    if (!JumpPage.isAppTop("com.valdetra.rearcamera")) {
                        JumpPage.startActivityWithComp("com.valdetra.rearcamera", "com.valdetra.exdvr.ActivityLaunch");
                    } else {
                        JumpPage.launchOrRestore("com.valdetra.rearcamera");
                    }

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onLongClick(int keyCode, int flags) {
                return false;
            }
        });
    }

    @Override
    public void onServicesReady() {
        // After the base services are ready, one more service is started by explicit component.
        super.onServicesReady();
        JumpPage.serviceByComponent("com.synmoon.carkit", "com.synmoon.carkit.service.StartUvcService");
    }

    @Override
    protected void config7862() {
        super.config7862();
    }

    @Override
    protected void config9853() {
        super.config9853();
        // Cleared both here and in onBootReady, so whichever callback runs first lowers it.
        DataMain.bootSwitchPending = false;
    }

    @Override
    public void bootReady() {
        super.bootReady();
        // config9853 clears the same flag, so it is false after either hook has run.
        DataMain.bootSwitchPending = false;
        // LED colour sync is scheduled only once boot is ready.
        EventMain.NE_MCU_ON.addNotify(this.ledColorSync, 1);
    }

    @Override
    public void onConfig(ImageDevice2 imagerDevice) {
        // A null device still reaches the base onConfig; only the Chip2850 rules below are
        // skipped.
        super.onConfig(imagerDevice);
        // A null device returns only after the base handler has already run.
        if (imagerDevice == null) {
            return;
        }

        // Same property rules as applyImageRoute, applied here through setChannelValue.
        if (imagerDevice instanceof Chip2850) {
            // Same bbatype and uiid rules that setImageChannel applies to a V2850: a non-empty
            // bbatype sets only channel 5 to 2; otherwise channel 5 becomes 3 or 4 and channels 4
            // and 7 become 2.
            if (!Utils.isEmptyStr(Utils.getPropForString("persist.lsec.bbatype", ""))) {
                imagerDevice.setImageChannel(5, 2);
            } else {
                if (Utils.getPropForInt("ro.fyt.uiid", 0) == 2) {
                    imagerDevice.setImageChannel(5, 3);
                } else {
                    imagerDevice.setImageChannel(5, 4);
                }

                imagerDevice.setImageChannel(4, 2);
                imagerDevice.setImageChannel(7, 2);
            }
        }

    }

    @Override
    public void in() {
        // Base in runs first; both popups take their resource folder from the provider below, and
        // its getLevel value is never read in this method.
        super.in();
        // Picks the asset folder by screen width
        VolumePopup.ValueProvider tpmsPointsProvider = new VolumePopup.ValueProvider() {
            @Override
            public String getLabel(int flags, int value) {
                // flags receives the screen width and value the height, which is ignored. Widths
                // above 1920 pick the 1200 folder: 2000 gives 1200 and 1920 gives 1024.
                return flags > 1920 ? "ui/vol/yufeng/1200/" : "ui/vol/yufeng/1024/";
            }

            @Override
            public int getLevel() {
                return 0;
            }
        };
        // Built here, so the key handlers and show task that use brightnessPopup see null before
        // register2 runs.
        this.brightnessPopup = (new VolumePopup.Builder()).setResDir(tpmsPointsProvider.getLabel(ObjApp.getWidth(), ObjApp.getHeight())).setGravity2(5).setOrientation2(0).setNormalIconName("brightness.png").setBarNormal("brightness_bar.png").setBarProgress("brightness_bar_p.png").setShowIcon(false).setProgressListener(new Bar.ProgressListener() {
            // brightnessDragging follows every change, so a change with fromUser false clears it.
            // Example: a drag to 40 sets it true and sends brightLevelCmd(40); when a backlight
            // notification then runs showBrightnessBar, the popup is shown and given
            // DataMain.sBrightLevel.
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                // Records whether the change came from the user; the show task uses this to decide
                // whether to show the popup.
                C_112_YUF.this.brightnessDragging = fromUser;
                if (fromUser) {
                    HandlerMain.brightLevelCmd(progress);
                }

            }

            @Override
            public void onTouched() {
                // Restarts the one-second timeout on each touch.
                C_112_YUF.this.brightnessPopup.resetTimeout();
            }

            @Override
            public void onProgressIncreased() {
            }

            @Override
            public void onProgressDecreased() {
            }
        }).build();
        // The popup hides after 1 second, and each touch resets the timeout.
        this.brightnessPopup.setTimeoutSeconds(1);
        // Hiding clears brightnessDragging, so a later backlight change that is not a drag only
        // updates the level without showing the popup.
        this.brightnessPopup.setVisibilityListener(new VolumePopup.VisibilityListener() {
            @Override
            public void onShowChanged(boolean visible) {
                if (!visible) {
                    C_112_YUF.this.brightnessDragging = false;
                }

            }
        });
        // The maximum is read from EqState.gainLevel once, when the popup is built.
        this.volumePopup = (new VolumePopup.Builder()).setResDir(tpmsPointsProvider.getLabel(ObjApp.getWidth(), ObjApp.getHeight())).setGravity2(48).setOrientation2(0).setNormalIconName("volume.png").setDimIconName("volume_mute.png").setBarNormal("volume_bar.png").setBarProgress("volume_bar_p.png").setMaxValue(DataSound.sVolSrcMax).setShowIcon(false).setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fixed -5 argument as the click on the TZY volume bar.
                HandlerSound.volSrcCmd(-5);
            }
        }).setProgressListener(new Bar.ProgressListener() {
            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (fromUser) {
                    // Changes with fromUser false send no command.
                    HandlerSound.volSrcCmd(progress);
                }

            }

            @Override
            public void onTouched() {
                C_112_YUF.this.volumePopup.resetTimeout();
            }

            @Override
            public void onProgressIncreased() {
            }

            @Override
            public void onProgressDecreased() {
            }
        }).build();
        // Both popups time out after 1 second.
        this.volumePopup.setTimeoutSeconds(1);
        this.volumePopup.setVisibilityListener(new VolumePopup.VisibilityListener() {
            @Override
            public void onShowChanged(boolean visible) {
                // Only the visible transition subscribes postVolumeUpdate to the volume and mute
                // events; hiding removes nothing here.
                if (visible) {
                    // Showing the popup schedules the volume refresh on two timers.
                    EventSound.NE_VOL_SRC.addNotify(C_112_YUF.this.postVolumeUpdate, 1);
                    EventSound.NE_MUTE_SRC.addNotify(C_112_YUF.this.postVolumeUpdate, 1);
                }

            }
        });
        // Only volumePopup is handed to ObjApp; brightnessPopup is reached only through this
        // profile's field.
        ObjApp.setPrimaryCallback(this.volumePopup);
        // Both watchers are scheduled only after both popups exist.
        EventMain.NE_BACKLIGHT.addNotify(this.postBrightnessUpdate, 0);
        // stateWatcher meets its first NE_MOBILE_LINK notification with its starting pair (-1, 3).
        EventMain.NE_MOBILE_LINK.addNotify(this.stateWatcher, 1);
    }

    @Override
    public void onCfg() {
        super.onCfg();
        String confStr = "";
        // Both properties default to an empty string. Each list is used only if hasIndex(..., 2)
        // holds; otherwise {10, 60, 100} is used.
        int[] levels = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfDay", confStr));
        int[] defaults = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfNight", confStr));
        // Day and night are checked separately, so one table can fall back to {10, 60, 100} while
        // the other keeps its property list; the night list is the variable named defaults.
        DataMain.sBrightLevelDayTable = Utils.checkIndex(levels, 2) ? levels : (new int[]{10, 60, 100});
        DataMain.sBrightLevelNightTable = !Utils.checkIndex(defaults, 2) ? (new int[]{10, 60, 100}) : defaults;
        // mCallActionType on the CarLink instance is set to 1 after both tables are in place.
        CarLink.getInstance().mCallActionType = 1;
    }
}
