/*
 * Starts the whole system when the process comes up. onCreate runs a fixed sequence: storage,
 * platform and chip setup, modules, a wake lock, overlays and the volume popup, the serial port,
 * then applySubChannel, which runs initSystem (boot polling, receivers) and syncSettings. The
 * static instance shared by these steps is set first, because later steps reach the app through
 * getInstance. Once shown, the volume popup stays current through event notifications, and a 200
 * ms poll on HandlerRemove marks boot as finished when the system properties say so.
 */
package app;


import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Paint;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import base.event.KeyEventManager;
import base.event.ModeManager;

import com.valdetra.ms.R;

import bsp.HandlerBsp;
import app.audio.AudioServiceListener;

import app.monitor.BackCarMonitor;
import app.monitor.TaskHolder;
import monitor.MonitorTop;
import app.monitor.TouchDownMonitor;

import chip.HandlerChip;
import chip.DataChip;

import module.canbus.HandlerCanbus;

import store.HandlerStore;

import ui.DebugView;

import module.main.DataMain;
import module.main.EventMain;

import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.GpsListener;
import util.HandlerUI;
import util.HandlerRemove;
import util.ToolkitPlatform;

import module.customer.DataCustomer;
import module.customer.HandlerCustomer;

import dev.ToolkitDev;

import ui.Bar;
import ui.GestureOverlay;
import ui.Popup;
import ui.VolumePopup;

import util.log.LogRecorder;

import java.io.File;

public class App extends Application {

    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    public static App instance;
    /**
     * Acquired in onCreate and held from then on; nothing in this class releases it.
     */
    public static PowerManager.WakeLock wakeLock;

    public static App getInstance() {
        return instance;
    }

    /**
     * Order matters: initCore starts the system and receivers before syncSettings runs, and
     * syncSettings is passed false so the stored flag is not cleared. The customer id is then
     * published as a decimal string.
     */
    public final void applySubChannel() {
        initCore();
        getInstance().syncSettings(false);
        SystemProperties.set("sub_channel", HandlerCustomer.getCustomerIdForThird() + "");
    }

    public void initCore() {
        HandlerCustomer.onCfg();
        initSystem();
    }

    /**
     * Returns 0 when the property is absent; initSerialPort picks its baud rate from this value.
     */
    public final int getMcuType() {
        return SystemProperties.getInt("ro.fyt.mcu_type", 0);
    }

    /**
     * ModeManager and ObjApp are set up first because the info view used below comes from ObjApp.
     * Wi-Fi sleep is disabled only when the property is exactly "open".
     */
    public final void initModules() {
        ModeManager.getManager(this);
        ObjApp.init(this);
        String wifiState = SystemProperties.get("persist.sys.wifi.states", "close");
        if ("open".equals(wifiState)) {
            ToolkitApp.disableWifiSleep();
        }
        // The delay is measured against uptime, so the task fires about 60 s after boot; if uptime
        // is already past that, the delay is zero or negative and the task runs as soon as the
        // handler gets to it.
        HandlerUI.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only chip ids 1 and 3 show the error message; every other id, listed or not,
                // sets sourceId to 1.
                switch (DataChip.getChipId()) {
                    case 1:
                    case 3:
                        ObjApp.getInfoView().pushInfo(
                                0,
                                "ic error",
                                getInstance().getResources().getString(R.string.ic_error) + "1",
                                Paint.Align.CENTER,
                                50, -1, 60, 0x7FFFFF00);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                        DataApp.sourceId = 1;
                        break;
                    case 0:
                    case 2:
                    case 8:
                    default:
                        DataApp.sourceId = 1;
                        break;
                }
            }
        }, 1 * 60000 - SystemClock.uptimeMillis());
        // The update status is cleared before the reboot prompt is pushed.
        if (ToolkitPlatform.getUpdateStatus() != 0) {
            ToolkitPlatform.clearUpdate();
            ObjApp.getInfoView().pushInfo(
                    1,
                    "please reboot",
                    getInstance().getResources().getString(R.string.please_reboot),
                    Paint.Align.CENTER,
                    28, -1, 30, 0x9000FF00);
        }
    }

    public final void initUi() {
        // getLabel picks the resource folder from the width and, as a side effect, sets the
        // fontSize that getLevel returns, so getLabel must run before getLevel. Example: width
        // 1280 without the 11 check gives "ui/vol/syu_htop/1280/" and font 28. The height argument
        // is ignored.
        VolumePopup.ValueProvider provider = new VolumePopup.ValueProvider() {
            public int fontSize = 24;

            @Override
            public int getLevel() {
                return fontSize;
            }

            @Override
            public String getLabel(int w, int h) {
                // When the chip check passes, the folder gains the 7870 subpath and a 2000-width
                // tier with font 45.
                boolean highRes = HandlerChip.fromChip(11);
                String prefix;
                if (highRes) {
                    prefix = "ui/vol/syu_htop/7870/";
                } else {
                    prefix = "ui/vol/syu_htop/";
                }
                String suffix;
                if (!highRes) {
                    if (w >= 1400) {
                        suffix = "1920/";
                        fontSize = 38;
                    } else if (w > 1060) {
                        suffix = "1280/";
                        fontSize = 28;
                    } else {
                        suffix = "1024/";
                        fontSize = 24;
                    }
                } else if (w >= 2000) {
                    suffix = "2000/";
                    fontSize = 45;
                } else if (w >= 1400) {
                    suffix = "1920/";
                    fontSize = 38;
                } else if (w > 1060) {
                    suffix = "1280/";
                    fontSize = 28;
                } else {
                    suffix = "1024/";
                    fontSize = 24;
                }
                return prefix + suffix;
            }
        };

        // setResDir's argument is evaluated before setTextSize2's, so the font size has already
        // been set by getLabel when getLevel is read.
        final VolumePopup volumePopup = new VolumePopup.Builder()
                .setResDir(provider.getLabel(ObjApp.getWidth(), ObjApp.getHeight()))
                .setGravity2(Gravity.TOP)
                .setOrientation2(LinearLayout.HORIZONTAL)
                .setNormalIconName("unmute.png")
                .setDimIconName("mute.png")
                .setActiveIconName("bt_call.png")
                .setAltIconName("bt_call_mute.png")
                .setBarNormal("bar.png")
                .setBarProgress("bar_p.png")
                .setBarNode("node.png")
                .setBackgroundSuffix("bk.png")
                .setMaxValue(DataSound.sVolSrcMax)
                .setShowIcon(true)
                .setTextSize2(provider.getLevel())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click sends the fixed value -5 to volSrcCmd rather than a level.
                        HandlerSound.volSrcCmd(-5);
                    }
                })
                .setProgressListener(new Bar.ProgressListener() {
                    @Override
                    public void onProgressDecreased() {
                    }

                    @Override
                    public void onProgressIncreased() {
                    }

                    @Override
                    public void onProgressChanged(int progress, boolean fromUser) {
                        // Only user drags are forwarded, so the popup's own setLevel updates do
                        // not echo back as volume commands.
                        if (fromUser) {
                            HandlerSound.volSrcCmd(progress);
                        }
                    }

                    @Override
                    public void onTouched() {
                        // The hide timeout is reset only when the current volume dialog is a
                        // VolumePopup.
                        Popup dialog = ObjApp.getUiVol();
                        if (dialog instanceof VolumePopup) {
                            ((VolumePopup) dialog).resetTimeout();
                        }
                    }
                })
                .build();
        volumePopup.setResourceProvider(provider);
        volumePopup.setTimeoutSeconds(3);

        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (volumePopup != null) {
                    // Shows the stored source volume, with mute on when sMuteSrc is 1.
                    volumePopup.setLevel(DataSound.sVolSrc, DataSound.sMuteSrc == 1);
                }
            }
        };

        // The timers do not touch the popup themselves. They post the real update through
        // HandlerUI, so setLevel runs on that handler's thread.
        final Runnable delayedUpdate = new Runnable() {
            @Override
            public void run() {
                HandlerUI.getInstance().post(updateRunnable);
            }
        };

        volumePopup.setVisibilityListener(new VolumePopup.VisibilityListener() {
            @Override
            public void onShowChanged(boolean shown) {
                // Showing the popup registers delayedUpdate on the app-id, volume and mute events;
                // hiding it removes only the app-id registration.
                if (shown) {
                    EventMain.NE_APP_ID.addNotify(delayedUpdate, 0);
                    EventSound.NE_VOL_SRC.addNotify(delayedUpdate, 1);
                    EventSound.NE_MUTE_SRC.addNotify(delayedUpdate, 1);
                } else {
                    EventMain.NE_APP_ID.removeNotify(delayedUpdate);
                }
            }
        });

        ObjApp.setPrimaryCallback(volumePopup);
    }

    public boolean isSupportNightModeCtl() {
        // Uses the same chip check as the high-resolution popup layout.
        return HandlerChip.fromChip(11);
    }

    /**
     * Store slot 144 acts as a flag and slot 145 holds the id sent to the CAN bus. Example: flag 1
     * with resetFlag false sends the command and leaves the flag set, so the next call sends it
     * again. Only a true resetFlag writes 0 back.
     */
    public void syncSettings(boolean resetFlag) {
        int flag = HandlerStore.armLoad(144, 0);
        if (flag != 0) {
            int protocolId = HandlerStore.armLoad(145, 0);
            HandlerCanbus.canbusIdCmd(protocolId);
        }
        if (flag != 0 && resetFlag) {
            HandlerStore.armStore(144, 0);
        }
    }

    /**
     * Boot polling and background monitors start before receivers are registered and the air
     * service is launched.
     */
    public final void initSystem() {
        waitForBootComplete();
        initReceiver();
        JumpPage.startAirService();
    }

    public final void initReceiver() {
        Receiver.registerActions(this);
    }

    /**
     * The message view is added to the window manager only when enabled; the volume popup and
     * gesture overlay then become the primary and secondary callbacks.
     */
    public final void initOverlay() {
        DebugView secondary = ObjApp.getMsgView();
        secondary.setDbg(false);
        if (secondary.isEnabled()) {
            ObjApp.getWindowManagerInstance().addView(secondary, secondary.getWindowLayoutParams());
        }
        initUi();
        ObjApp.setSecondaryCallback(new GestureOverlay());
    }

    public void initSerialPort() {
        // Platforms 9, 24 and 39 always use 115200. Otherwise MCU type 1 uses 115200 and any other
        // type uses 38400; for example platform 5 with type 2 gives 38400.
        switch (DataChip.getPlatformId()) {
            case 9:
                ToolkitDev.setupMcuDevice(115200);
                break;
            case 24:
            case 39:
                ToolkitDev.setupMcuDevice(115200);
                break;
            default:
                if (getMcuType() == 0) {
                    ToolkitDev.setupMcuDevice(38400);
                } else if (getMcuType() == 1) {
                    ToolkitDev.setupMcuDevice(115200);
                } else {
                    ToolkitDev.setupMcuDevice(38400);
                }
                break;
        }
    }

    public void enableLogRecording() {
        // Recording starts only if this directory already exists.
        File logDir = new File("/sdcard/record_debug");
        if (logDir.exists()) {
            LogRecorder.getInstance(this).start(false);
        }
    }

    @SuppressLint("SuspiciousIndentation")
    public final void waitForBootComplete() {
        DataApp.sBootAnimOver = 0;
        MonitorTop.getInstance();
        AudioServiceListener.getInstance().connectService();
        HandlerApp.add1STick(TaskHolder.autoScreenTask);
        if (DataChip.getChipId() == 1) {
            BackCarMonitor.getInstance();
        }
        if (DataChip.getChipId() == 1) {
            TouchDownMonitor.getInstance();
        }
        if (DataChip.getChipId() == 3 || DataChip.getChipId() == 4) {
            HandlerBsp.onPaused();
        }
        HandlerApp.add1STick(TaskHolder.carPackageTask);
        GpsListener.getInstance();
        if (DataChip.getChipId() == 3) {
            HandlerApp.add1STick(TaskHolder.pipTimeoutTask);
        }
        // polls every 200 ms until the boot animation and boot sequence have finished
        Runnable checker = new Runnable() {
            @Override
            public void run() {
                boolean bootAnimExit = "1".equals(SystemProperties.get("service.bootanim.exit", "0"));
                boolean bootCompleted = "1".equals(SystemProperties.get("sys.boot_completed", "0"));
                // This property defaults to "1", so when it is absent it does not hold boot back,
                // while the other two must be set explicitly.
                boolean warnningExit = "1".equals(SystemProperties.get("sys.warnning.exit", "1"));
                Log.e("Boot", "bootAnimExit : " + bootAnimExit + " bootCompleted : " + bootCompleted + " warnningExit : " + warnningExit);
                boolean ready = bootAnimExit && bootCompleted ? true : false;
                // Removing before reposting leaves at most one pending copy of the checker.
                HandlerRemove.getInstance().removeCallbacks(this);
                // Once everything is ready the flag is set, the customer is told, and the method
                // returns without reposting, which ends the polling.
                if (ready && warnningExit) {
                    DataApp.sBootAnimOver = 1;
                    DataCustomer.sCustomer.bootReady();
                    App.this.enableLogRecording();
                    return;
                }
                HandlerRemove.getInstance().postDelayed(this, 200);
            }
        };
        HandlerRemove.getInstance().post(checker);
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works in initModules, initUi and applySubChannel.
        instance = this;
        // Storage must be ready before syncSettings reads HandlerStore through applySubChannel.
        HandlerStore.initStorage();
        ToolkitPlatform.muteAmp(1);
        KeyEventManager.getInstance();
        // Also cleared here so the flag reads 0 from the first moment, before waitForBootComplete
        // runs.
        DataApp.sBootAnimOver = 0;
        ToolkitPlatform.updateTouchCali();
        HandlerChip.configurePlatform("601", false);
        initModules();
        // Flag 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen
        // may turn off.
        wakeLock = ObjApp.getPowerManager().newWakeLock(1, "WAKE_LOCK");
        wakeLock.acquire();
        // Runs after initModules because it uses ObjApp views and the window manager that ObjApp
        // provides.
        initOverlay();
        HandlerChip.initModeHandler();
        HandlerCustomer.customer(1, false);
        initSerialPort();
        DataMain.sCmd.cmdIn();
        // Starts boot polling and the receivers through initCore, then syncs the stored CAN bus
        // setting.
        applySubChannel();
        EventMain.NE_MCU_ON.onNotify();
        DebugView secondary = ObjApp.getMsgView();
        // An absent property shows as "NULL" in the debug line.
        String platform = SystemProperties.get("ro.fyt.platform", "NULL") + "-" + SystemProperties.get("sys.fyt.platform", "NULL");
        String modelInfo = DataChip.getChipName() + "-" + DataChip.getModelName();
        String modeStr = DataCustomer.sCustomerName + " (ID:" + DataCustomer.sCustomerId + ")";
        // Defaults to -1 here, unlike getMcuType's 0, so a missing property shows up clearly in
        // the message.
        int mcuType = SystemProperties.getInt("ro.fyt.mcu_type", -1);
        secondary.msg("BSP-RO-SYS = " + platform + ";UI的平台 = " + modelInfo + ";客户 = " + modeStr + ";MCU类型 = " + mcuType);
        ObjApp.getMsgView().msg("是否竖屏 = " + ToolkitPlatform.isScreenPort()
                + " subwoof 开关 = " + SystemProperties.getInt("ro.fyt.subwoof_enable", 0)
                + " subwoof 值 = " + SystemProperties.getInt("ro.fyt.subwoof", 0));
    }
}
