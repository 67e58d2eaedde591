/*
 * Singleton IPC module that turns numbered commands from clients into calls on HandlerMain,
 * ToolkitDev.writeMcu and other helpers, and replays current state to each callback as it
 * registers. Many settings work as a request and confirm pair: a set method only writes an MCU
 * request, while a matching update or plain-named method records the reported value. That method
 * saves it through HandlerStore.armStore and publishes it with HandlerMain.update under the same
 * code that register replays and handleCmd accepts. loadConfigure restores saved keys through the
 * setters at startup, so their change checks decide what is sent again. State lives in instance
 * fields and DataMain statics, the hidden-app list is guarded by lock, and timed work (MCU entry
 * retries, call volume restore, turn option flushes) is queued on handlers.
 */
package module.main;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.Receiver;
import app.ToolkitApp;

import base.BaseModule;
import base.Configure;
import base.LockManager;
import base.event.KeyEventManager;

import bsp.DataGuesture;
import bsp.HandlerBsp;

import chip.Chip;
import chip.ChipSG9832;
import chip.DataChip;
import chip.HandlerChip;
import chip.S7731;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.ToolkitDev;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.customer.DataCustomer;
import module.sound.AudioDevice;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.video.DataVideo;
import module.video2.DeviceManager;

import plugins.devs.ISimpleDvr;
import plugins.devs.PluginDevice;

import qin.reflex.ReflexMethod;

import store.HandlerStore;

import ui.DebugView;

import util.AltitudeController;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.HandlerUI;
import util.JumpPage;
import util.NotifyEvent;
import util.NotifyEventParam;
import util.SharedPreferencesUtils;
import util.SunshineTimeObserver;
import util.ToolkitPlatform;
import util.Utils;
import util.log.LogType;
import util.log.Marker;

/**
 * ModuleMain, 该类主要处理些MCU数据等的交互，IPC，Handler消息定义等
 */

public class ModuleMain extends BaseModule {


    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls build only
     * one instance, and every caller after that shares the same fields below.
     */
    private static ModuleMain INSTANCE = null;

    public synchronized static ModuleMain getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModuleMain();
        }
        return INSTANCE;
    }

    /**
     * Last camera accepted per video path, read and written only by videoIdCmd; a path never seen
     * reads as 0.
     */
    private SparseIntArray cameraState = new SparseIntArray();
    /**
     * Static event shared by all users; videoIdCmd fires it with either a {reversing camera, 1}
     * array or a {path, camera} array.
     */
    public final static NotifyEventParam cameraEvent = new NotifyEventParam();


    /**
     * Ambient light mode and color replayed for update code 123; register sends them only while
     * both are non-negative.
     */
    public int ambColor;
    public int ambMode = 0;
    /**
     * -1 means the ambient switch has not been reported yet; ambientLightSwitch normalizes reports
     * to 0 or 1, so the first report always publishes code 149.
     */
    public int ambSwitch = -1;

    /**
     * Mirrors the camera power setting; cameraAlwaysPower changes it, and setupCameraAlwaysPower
     * compares against it before writing to the MCU.
     */
    public int cameraAlwaysPower = 0;
    /**
     * -1 until loadConfigure restores key 204; staticTrack only saves and publishes when the value
     * differs, so the starting -1 lets the first explicit 0 or 1 through.
     */
    public int staticTrackEnable = -1;

    /**
     * Starts at -1 so the first frontCameraEnable call, even with 0, changes the app state and
     * publishes code 126.
     */
    public int frontCameraEnable = -1;

    /**
     * Fired by thirdDvrSetup with the new DVR id string, after it has been saved and published.
     */
    public NotifyEventParam thirdDvrOnChanged = new NotifyEventParam();
    public String thirdDvr = "";

    /**
     * Optional hook run at the end of every rotateScreen call, whichever rotation path was taken.
     */
    public Runnable rotateEffect = null;

    /**
     * Package opened by switchCustomApp; taken from configuration and then from key 1016, and
     * changed only to an installed package.
     */
    public String mCustomApp = "";

    /**
     * Automatic connection flags for wired and wireless links, replayed for codes 167 and 166 and
     * saved under keys 224 and 225 when a command changes them.
     */
    boolean isCarLinkWiredAuto = false;
    boolean isCarLinkWirelessedAuto = false;

    /**
     * Value for code 165, loaded from key 223 with the ro.build.remember_type property as
     * fallback.
     */
    int rememberType = 1;

    /**
     * Events other parts of the program subscribe to; the NotifyEvent ones carry no payload, so
     * listeners read the new state through getters such as isExtraCalling or getTurnOptions.
     */
    public NotifyEventParam vcomChanged = new NotifyEventParam();
    public NotifyEventParam vavddChanged = new NotifyEventParam();
    public NotifyEvent extraCallingChanged = new NotifyEvent();
    public NotifyEvent callStateOfCpChanged = new NotifyEvent();
    public NotifyEvent turnOptionsChanged = new NotifyEvent();

    /**
     * Posted two seconds after a third-party call ends to lift mute flag 8192 again; case 159
     * removes it first whenever the call state flips, so a stale run cannot fire during a new
     * call.
     */
    private final Runnable fixThirdCallVolume = new Runnable() {
        @Override
        public void run() {
            HandlerSound.muteHandle(8192, false);
        }
    };

    /**
     * Only on hardware with an MCU. Removing before posting keeps at most one pending
     * mcuEnterSystem on the UI handler, so repeated requests do not multiply the retry loop.
     */
    public void requestMcuEnterSystem() {
        if (DataMain.sHasMcu) {
            Handler h = HandlerUI.getInstance();
            h.removeCallbacks(mcuEnterSystem);
            h.post(mcuEnterSystem);
        }
    }

    /**
     * Cancels a pending mcuEnterSystem; the runnable reschedules itself, so this is the way to
     * stop retries before the MCU version arrives.
     */
    public void stopRequestMcuEnterSystem() {
        if (DataMain.sHasMcu) {
            Handler h = HandlerUI.getInstance();
            h.removeCallbacks(mcuEnterSystem);
        }
    }

    /**
     * Hidden-app defaults go in before super.init, so the list is filled by the time any callback
     * can register code 39. The lock field is already set here because field initializers run
     * before the constructor body.
     */
    private ModuleMain() {
        mHiddenApps = new CopyOnWriteArrayList<String>();
        // 默认隐藏应用
        addInitHidden(DataApp.sAppDvdPrefix);
        addInitHidden(DataApp.sAppTvPrefix);
        // Every canbus app package starts hidden; addInitHidden skips empty names and duplicates.
        for (String pkg : DataCanbus.APP_LIST) {
            addInitHidden(pkg);
        }
        super.init("main");
        mCallbackList.setDebugTag("Main-TRAN");
        // Debug output of the callback list follows a configuration property with suffix main,
        // default off.
        mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX
                .booleanValueWithSuffix("main", false);

        // reversing feeds turnOptions whenever the back car event fires; speedChanged restarts the
        // screen-saver countdown when the moving or stopped state changes.
        EventMain.NE_BACKCAR.addNotify(reversing, 0);
        EventUtil.NE_GPS_SPEED.addNotify(speedChanged, 1);
    }

    /**
     * True only for a non-null array with at least minlen entries; every handleCmd case that reads
     * ints[k] checks for k+1 entries first, so a short or missing payload is silently ignored.
     */
    private boolean intsOk(int[] ints, int minlen) {
        return ints != null && ints.length >= minlen;
    }

    private boolean strsOk(String[] strs, int minlen) {
        return strs != null && strs.length >= minlen;
    }

    /**
     * Restores settings on module startup. Most setters compare with the current field, so loading
     * a value equal to the field default changes nothing. resetScreenSaverRemain comes last
     * because it needs the screen-saver enable flag and waiting time already loaded.
     */
    @Override
    protected void loadConfigure(SharedPreferencesUtils spu) {

        // 加载后视竖线
        staticTrackEnable = HandlerStore.armLoad(204, staticTrackEnable);

        // Keys guarded by HandlerStore.fromAndroid, here and below, are applied at startup only
        // when that call returns true for the key.
        if (HandlerStore.fromAndroid(207))
            HandlerMain.trcakReverseEnable(HandlerStore.armLoad(207, 0));

        //加载通知灯常亮
        if (HandlerStore.fromAndroid(1021))
            setPanelLightAlwaysOn(HandlerStore.armLoad(1021, Configure.Property.PANEL_LIGHT_ALWAYS_ON.intValue(0)));

        // 关机延时
        if (HandlerStore.fromAndroid(209))
            setMcuShutdownDelay(mcuShutdownDelay = HandlerStore.armLoad(209, 0));

        // 启动应用
        setBootFirstApp(HandlerStore.armLoad(1018, Configure.Property.CUSTOM_BOOT_APP.strValue("")));

        //carlink 配置回忆类型
        rememberType = HandlerStore.armLoad(223,
                Utils.getPropForInt("ro.build.remember_type", 1));
        // Pushes the loaded remember type right away, since no setter runs for this field.
        HandlerMain.update(165, new int[]{rememberType});

        // Wireless and wired auto-connect share the sys.carlink.auto_connect property as fallback;
        // the loaded int is compared with 1, so any other stored value reads as off.
        isCarLinkWirelessedAuto = HandlerStore.armLoad(225,
                (Utils.getPropForBoolean("sys.carlink.auto_connect", false) ? 1 : 0)) == 1;
        HandlerMain.update(166, new int[]{(isCarLinkWirelessedAuto ? 1 : 0)});

        isCarLinkWiredAuto = HandlerStore.armLoad(224,
                (Utils.getPropForBoolean("sys.carlink.auto_connect", false) ? 1 : 0)) == 1;
        HandlerMain.update(167, new int[]{(isCarLinkWiredAuto ? 1 : 0)});

        // Enable is applied before the waiting time; each setter calls resetScreenSaverRemain, but
        // the countdown only arms once both are in place, and it is rearmed again at the end of
        // this method.
        setScreenSaverEnable(HandlerStore.armLoad(1004, 0));
        // Default waiting time is 60; setScreenSaverWaitingTime raises anything below 30 to 30.
        setScreenSaverWaitingTime(HandlerStore.armLoad(1001, 60));

        // setUiMode rejects values outside 0 to 2, so an unexpected property value leaves uiMode
        // at -1.
        setUiMode(HandlerStore.armLoad(1002,
                Utils.getPropForInt("sys.syu.ui_mode", 0)));

        setIsReverseShakingEnable(HandlerStore.armLoad(1003,
                Utils.getPropForInt("sys.syu.reverse_anti_shaking", 0)));
        // Configuration overrides the field first, then stored key 1016 wins if it names an
        // installed package; setCustomApp ignores uninstalled or unchanged packages.
        mCustomApp = Configure.Property.CUSTOM_APP.strValue(mCustomApp);
        setCustomApp(HandlerStore.armLoad(1016, mCustomApp));

        // 一些平台配置接入多麦
        if (DataChip.isPlatform(51) || HandlerChip.isChip(10)
                || HandlerChip.isChip(11) || HandlerChip.isChip(13)) {
            // Extra mic is loaded only on these platform and chip combinations, the same gate
            // extraMicEnable uses. IO 15 is driven to 1 when the value is positive and to 0
            // otherwise.
            extraMic = HandlerStore.armLoad(229, Utils.getPropForInt("sys.syu.extra_mic", 1));
            ToolsJni.cmd_251_Normal_Io_Set(15, extraMic > 0 ? 1 : 0);
        }

        // Camera platform values 4 and 2, a 360 platform, or chip 12 force camera power always on;
        // on other hardware cameraAlwaysPower keeps its current value.
        boolean isDoubleCamDvr = HandlerChip.getCameraPlatform() == 4;
        boolean isDoubleCamRecord = HandlerChip.getCameraPlatform() == 2;

        if (HandlerChip.is360Platform() || isDoubleCamDvr || isDoubleCamRecord) {
            setupCameraAlwaysPower(1);
        } else if (HandlerChip.isChip(12)) {
            setupCameraAlwaysPower(1);
        }
        // Day and night brightness of the second display, default 50 each; flag 1 is day, flag 2
        // is night, and only the one matching the current lamplet state reaches the MCU.
        int bright = HandlerStore.armLoad(1019, 50);
        setupSecondDisplayBrightness(1, bright);

        bright = HandlerStore.armLoad(1020, 50);
        setupSecondDisplayBrightness(2, bright);

        resetScreenSaverRemain();
    }

    /**
     * Entry for commands from IPC clients. Each case checks the array lengths it reads, then
     * forwards to HandlerMain or a helper; unknown codes and short payloads have no effect and get
     * no reply.
     */
    @Override
    public void handleCmd(int cmdCode, int[] ints, float[] float0, String[] strings) {
        // Every command is logged with all three payload arrays; Arrays.toString prints a null
        // array as "null".
        Log.e("main", "  cmd     cmdid =  " + cmdCode + " " + Arrays.toString(ints)
                + " " + Arrays.toString(float0) + " " + Arrays.toString(strings));
        switch (cmdCode) {
            case 0:
                if (intsOk(ints, 1)) {
                    ObjApp.getMsgView().msg("UI切的通道 = " + ints[0]);
                    Log.e("Qin", "  cmd     App ID =  " + ints[0]);
                    // Code 0 switches the active app id; the same value is what get(0) and
                    // register code 0 report back.
                    DataMain.sCmd.appId(ints[0]);
                }
                break;
            // Most codes from 1 to 88 take one int and pass it unchanged to the HandlerMain
            // command of the same purpose.
            case 1:
                if (intsOk(ints, 1)) {
                    HandlerMain.lampletByTimeCmd(ints[0]);
                }
                break;
            case 2:
                if (intsOk(ints, 1)) {
                    HandlerMain.anyKeyBootCmd(ints[0]);
                }
                break;
            case 3:
                if (intsOk(ints, 1)) {
                    HandlerMain.naviOnBootCmd(ints[0]);
                }
                break;
            case 4:
                if (intsOk(ints, 1)) {
                    HandlerMain.handbrakeEnableCmd(ints[0]);
                }
                break;
            case 5:
                if (intsOk(ints, 1)) {
                    HandlerMain.backcarRadarEnableCmd(ints[0]);
                }
                break;
            case 6:
                if (intsOk(ints, 1)) {
                    HandlerMain.backcarTrackEnableCmd(ints[0]);
                }
                break;
            case 7:
                if (intsOk(ints, 1)) {
                    HandlerMain.backcarMirrorCmd(ints[0]);
                }
                break;
            case 8:
                if (intsOk(ints, 1)) {
                    HandlerMain.osdTimeCmd(ints[0]);
                }
                break;
            case 9:
                if (strsOk(strings, 1)) {
                    HandlerMain.naviPackageCmd(strings[0]);
                }
                break;
            case 10:
                if (intsOk(ints, 1)) {
                    HandlerMain.brightLevelCmd(ints[0]);
                }
                break;
            case 11:
                if (intsOk(ints, 1)) {
                    HandlerMain.brightLevelDayCmd(ints[0]);
                }
                break;
            case 12:
                if (intsOk(ints, 1)) {
                    HandlerMain.brightLevelNightCmd(ints[0]);
                }
                break;
            case 13:
                if (intsOk(ints, 1)) {
                    HandlerMain.autoBlackScreenCmd(ints[0]);
                }
                break;
            case 14:
                if (strsOk(strings, 1)) {
                    HandlerMain.mcuSerialCmd(strings[0]);
                }
                break;
            case 15:
                if (intsOk(ints, 1)) {
                    HandlerMain.mcuPowerOptionCmd(ints[0]);
                }
                break;
            case 16:
                if (intsOk(ints, 1)) {
                    HandlerMain.blackScreenCmd(ints[0]);
                }
                break;
            case 17:
                if (intsOk(ints, 1)) {
                    // With canbus id 65978, code 17 acts as a black-screen command instead of an
                    // MCU on request.
                    if (DataCanbus.sCanbusId == 65978) {
                        HandlerMain.blackScreenCmd(ints[0]);
                    } else {
                        HandlerMain.mcuOnCmd(ints[0]);
                    }
                }
                break;
            case 18:
                if (intsOk(ints, 1)) {
                    HandlerMain.standbyCmd(ints[0]);
                }
                break;
            case 19:
                if (intsOk(ints, 1)) {
                    // A value of 1 fires NE_ARM_RESAT_ON before HandlerMain sees the request, so
                    // its listeners run ahead of the reset handling.
                    if (ints[0] == 1) {
                        EventMain.NE_ARM_RESAT_ON.onNotify();
                    }
                    HandlerMain.resetArmLaterCmd(ints[0]);
                }
                break;
            case 20:
                if (intsOk(ints, 1)) {
                    // Passes the whole payload on to HandlerVa, which reads the arrays itself;
                    // only the presence of the first int is checked here.
                    HandlerVa.vaCmd(ints, float0, strings);
                }
                break;
            case 21:
                if (intsOk(ints, 1)) {
                    HandlerMain.mcuErrorCodeCmd(ints[0]);
                }
                break;
            case 22:
                if (intsOk(ints, 2)) {
                    Log.d("image", "C_VIDEO_IDints[0] = " + ints[0] + " ints[1] =" + ints[1]);
                    HandlerMain.videoIdCmd(ints[0], ints[1]);
                }
                break;
            case 23:
                // Codes 23, 27 and 84 forward the raw arrays with no length check, so the
                // receiving handler must cope with null or short arrays.
                HandlerMain.playInfoCmd(ints, float0, strings);
                break;
            case 24:
                if (intsOk(ints, 1)) {
                    HandlerMain.jumpPageCmd(ints[0]);
                }
                break;
            case 25:
                if (intsOk(ints, 1)) {
                    HandlerMain.keyCmd(ints[0]);
                }
                break;
            case 26:
                if (intsOk(ints, 1)) {
                    HandlerMain.langCmd(ints[0]);
                }
                break;
            case 27:
                HandlerMain.mcuUpgradeCmd(ints, float0, strings);
                break;
            case 28:
                if (intsOk(ints, 1)) {
                    HandlerMain.backcarTypeCmd(ints[0]);
                }
                break;
            case 29:
                if (intsOk(ints, 1)) {
                    HandlerMain.panelKeyTypeCmd(ints[0]);
                }
                break;
            case 30:
                if (intsOk(ints, 1)) {
                    HandlerMain.lampletOnBootCmd(ints[0]);
                }
                break;
            case 31:
                if (intsOk(ints, 1)) {
                    HandlerMain.lampletOnAlwaysCmd(ints[0]);
                }
                break;
            case 32:
                if (intsOk(ints, 1)) {
                    HandlerMain.lampletColorControlCmd(ints[0]);
                }
                break;
            case 33:
                if (intsOk(ints, 1)) {
                    HandlerMain.panoramaOnCmd(ints[0]);
                }
                break;
            case 34:
                if (intsOk(ints, 1)) {
                    HandlerMain.fanCycleCmd(ints[0]);
                }
                break;
            case 35:
                if (intsOk(ints, 2)) {
                    HandlerMain.mirrorUpDownCmd(ints[0], ints[1]);
                }
                break;
            case 36:
                // Five ints go to DeviceManager directly. Four ints go to DeviceManager with -1 in
                // the second slot when it is enabled, otherwise to the older videoImageCmd path;
                // fewer than four do nothing, and five ints with DeviceManager disabled are
                // dropped.
                DeviceManager m = DeviceManager.getManager();
                if (intsOk(ints, 5)) {
                    if (m != null && m.isEnable()) {
                        m.imageParams(ints[0], ints[1], ints[2], ints[3], ints[4]);
                    }
                } else if (intsOk(ints, 4)) {
                    if (m != null && m.isEnable()) {
                        m.imageParams(ints[0], -1, ints[1], ints[2], ints[3]);
                    } else {
                        HandlerMain.videoImageCmd(ints[0], ints[1], ints[2], ints[3]);
                    }
                }
                break;
            case 37:
                if (intsOk(ints, 1)) {
                    HandlerMain.outBackcarCmd(ints[0]);
                }
                break;
            case 38:
                // Codes 38, 53, 58, 76 and 78 carry no payload and run whatever the arrays hold.
                HandlerMain.factoryCmd();
                break;
            case 39:
                if (intsOk(ints, 2)) {
                    HandlerMain.guestureCmd(ints[0], ints[1]);
                }
                break;
            case 40:
                if (intsOk(ints, 1)) {
                    HandlerMain.hostbackcarEnableCmd(ints[0]);
                }
                break;
            case 41:
                if (strsOk(strings, 2)) {
                    HandlerMain.systemPropertiesCmd(strings[0], strings[1]);
                }
                break;
            case 42:
                if (intsOk(ints, 1)) {
                    HandlerMain.cutAccTurnOffLcdcCmd(ints[0]);
                }
                break;
            case 43:
                if (intsOk(ints, 1)) {
                    HandlerMain.ecarLinkCmd(ints[0]);
                }
                break;
            case 44:
                if (intsOk(ints, 5)) {
                    HandlerMain.videoPositionCmd(ints);
                }
                break;
            case 46:
                if (intsOk(ints, 1)) {
                    HandlerMain.enterSleepWakeup(ints[0]);
                }
                break;
            case 47:
                if (intsOk(ints, 1)) {
                    HandlerMain.auxEnableCmd(ints[0]);
                }
                break;
            case 48:
                if (intsOk(ints, 1)) {
                    HandlerMain.sleepAirplaneCmd(ints[0]);
                }
                break;
            case 49:
                if (intsOk(ints, 1)) {
                    HandlerMain.lampletCleanOnCmd(ints[0]);
                }
                break;
            case 50:
                if (intsOk(ints, 2)) {
                    HandlerMain.ambientLightCmd(ints[0], ints[1]);
                }
                break;
            case 51:
                if (intsOk(ints, 1)) {
                    HandlerMain.videoOutCmd(ints[0]);
                }
                break;
            case 52:
                if (intsOk(ints, 1)) {
                    HandlerMain.showFlashWriteCmd(ints[0]);
                }
                break;
            case 53:
                HandlerMain.armResetSelf();
                break;
            case 54:
                if (intsOk(ints, 1)) {
                    HandlerMain.backcar_or_360camera(ints[0]);
                }
                break;
            case 55:
                if (intsOk(ints, 1)) {
                    HandlerMain.panelKeyEnableCmd(ints[0]);
                }
                break;
            case 56:
                if (intsOk(ints, 3)) {
                    HandlerMain.touch(ints[0], ints[1], ints[2]);
                }
                break;
            case 57:
                if (intsOk(ints, 1)) {
                    HandlerMain.backCar360Enable(ints[0]);
                }
                break;
            case 58:
                HandlerMain.trunkCtrol();
                break;
            case 59:
                if (intsOk(ints, 1)) {
                    HandlerMain.radarParkEnableCmd(ints[0]);
                }
                break;
            case 60:
                if (intsOk(ints, 1)) {
                    HandlerMain.raghtCameraState(ints[0]);
                }
                break;
            case 61:
                if (intsOk(ints, 1)) {
                    HandlerMain.startStopEnableCmd(ints[0]);
                }
                break;
            case 62:
                if (intsOk(ints, 1)) {
                    HandlerMain.motorDownUp(ints[0]);
                }
                break;
            case 63:
                if (intsOk(ints, 1)) {
                    HandlerMain.rollKeyTypeCmd(ints[0]);
                }
                break;
            case 64:
                if (intsOk(ints, 1)) {
                    HandlerMain.ledColorCmd(ints[0]);
                }
                break;
            case 65:
                if (intsOk(ints, 1)) {
                    HandlerMain.usbErrorEnable(ints[0]);
                }
                break;
            case 66:
                if (intsOk(ints, 2)) {
                    ToolkitPlatform.notityToOpenVideo(ints[0], ints[1]);
                }
                break;
            case 67:
                if (intsOk(ints, 1)) {
                    HandlerMain.control360(ints[0]);
                }
                break;
            case 68:
                if (intsOk(ints, 1)) {
                    HandlerMain.trcakReverseCmd(ints[0]);
                }
                break;
            case 69:
                if (intsOk(ints, 2)) {
                    HandlerMain.videoOutputParametersCmd(ints[0], ints[1]);
                }
                break;
            case 70:
                if (intsOk(ints, 1)) {
                    HandlerMain.mcuMemoryControl(ints);
                }
                break;
            case 71:
                if (intsOk(ints, 1)) {
                    HandlerMain.micTypeCmd(ints[0]);
                }
                break;
            case 72:
                if (intsOk(ints, 1)) {
                    HandlerMain.videoAuxTvCmd(ints[0]);
                }
                break;
            case 73:
                if (intsOk(ints, 1)) {
                    HandlerMain.VcomVatageCmd(ints[0]);
                }
                break;
            case 74:
                if (intsOk(ints, 1)) {
                    // ints[0] is only checked for presence; V360EnterBackcar takes no argument.
                    HandlerMain.V360EnterBackcar();
                }
                break;
            case 75:
                if (intsOk(ints, 1)) {
                    ChipSG9832.airPlaneMode(ints[0]);
                }
                break;
            case 76:
                HandlerMain.V360offBackcar();
                break;

            case 77:
                if (intsOk(ints, 1)) {
                    HandlerMain.AudioTvIpodCmd(ints[0]);
                }
                break;
            case 78:
                HandlerMain.StopConnectMcu();
                break;
            case 79:
                if (intsOk(ints, 1)) {
                    HandlerMain.VavddCmd(ints[0]);
                }
                break;
            case 80:
                // 蜂鸣器
                if (DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice) {
                    ((AudioDevice) DataSound.sCmd).beep(false);
                }
                break;
            case 81:
                if (strsOk(strings, 1)) {
                    ToolkitApp.killApp(strings[0]);
                }
                break;
            case 82:
                if (intsOk(ints, 1)) {
                    HandlerMain.statusBarScreenShotsEnable(ints[0]);
                }
                break;
            case 83:
                if (intsOk(ints, 1)) {
                    // 手动控制屏幕旋转
                    if (DataMain.sHostBackcar != 1) {
                        // Manual rotation is ignored while the host back car state is 1.
                        rotateScreen(ints[0]);
                    }
                }
                break;

            case 84:
                HandlerMain.handleGpioCmd(ints);
                break;

            case 85:
                if (intsOk(ints, 1)) {
                    // Camera voltage here and steer type below use only the low 8 bits of the
                    // value.
                    HandlerMain.handleCameraVotage(ints[0] & 0xff);
                }
                break;
            case 86:
                if (intsOk(ints, 1)) {
                    HandlerMain.handleSteerType(ints[0] & 0xff);
                }
                break;
            case 87:
                // Skips the AHD command when the value already equals DataMain.mAhdEnable.
                if (intsOk(ints, 1) && ints[0] != DataMain.mAhdEnable) {
                    HandlerMain.handleCameraAhdEnable(ints[0]);
                }
                break;
            case 88:
                if (strsOk(strings, 2)) {
                    HandlerMain.handleReservingTpye(strings[0], strings[1]);
                }
                break;
            case 123:
                if (intsOk(ints, 2)) {
                    HandlerMain.panelAmbientLightCmd(ints[0], ints[1]);
                }
                break;
            case 124: {
                if (strsOk(strings, 1)) {
                    // thirdDvrSetup repeats this equality check and also rejects null or empty
                    // ids.
                    if (!thirdDvr.equals(strings[0])) {
                        thirdDvrSetup(strings[0]);
                    }
                }
            }
            break;
            case 125: {
                // From code 125 on, Utils.checkIndex(ints, k) guards reads up to ints[k]; code
                // 136, for example, checks index 2 before reading three ints.
                if (Utils.checkIndex(ints, 0)) {
                    setupCameraAlwaysPower(ints[0]);
                }
            }
            break;
            case 126: {
                if (Utils.checkIndex(ints, 0)) {
                    frontCameraEnable(ints[0]);
                }
            }
            break;
            case 127: {
                // Code 127 with 0 unlocks using the given string and with 1 sets it as the
                // password; other values are ignored.
                if (Utils.checkIndex(ints, 0) && Utils.checkIndex(strings, 0)) {
                    if (ints[0] == 0) {
                        LockManager.getInstance().unlock(strings[0]);
                    } else if (ints[0] == 1) {
                        LockManager.getInstance().setPassword(strings[0]);
                    }
                }
            }
            break;
            case 128: {
                // Code 128 manages pass devices: 0 clears all, -1 removes one named device, 1 adds
                // one; the string is only required for -1 and 1.
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] == 0) {
                        LockManager.getInstance().clearPassDevices();
                    } else if (ints[0] == -1 && Utils.checkIndex(strings, 0)) {
                        LockManager.getInstance().removePassDevice(strings[0]);
                    } else if (ints[0] == 1 && Utils.checkIndex(strings, 0)) {
                        LockManager.getInstance().addPassDevice(strings[0]);
                    }
                }
            }
            break;

            case 129: {
                if (Utils.checkIndex(ints, 0)) {
                    LockManager.getInstance().lock(ints[0]);
                }
            }
            break;
            case 130: {
                if (Utils.checkIndex(ints, 0)) {
                    staticTrack(ints[0]);
                }
            }
            break;
            case 131: {
                if (Utils.checkIndex(ints, 0)) {
                    LockManager.getInstance().setEnable(ints[0] == 1);
                }
            }
            break;
            case 133: {
                if (Utils.checkIndex(ints, 0)) {
                    KeyEventManager.getInstance().disphandleEvent(ints[0]);
                }

            }
            break;

            case 135: {
                if (Utils.checkIndex(ints, 0)) {
                    ObjApp.getMsgView().msg(LogType.MAIN, " UI TO ------------------>>> " + ints[0]);
                    // A DVR plugin takes the preview request when one is found; otherwise the
                    // value is just published under code 135.
                    ISimpleDvr dvr = PluginDevice.findDvr();
                    if (dvr != null) {
                        dvr.preview(ints[0]);
                    } else {
                        HandlerMain.update(cmdCode, new int[]{ints[0]});
                    }
                }
            }
            break;

            case 136: {
                if (Utils.checkIndex(ints, 2)) {
                    setLamptTime(ints[0], ints[1], ints[2]);
                }
            }
            break;

            case 140: {
                if (Utils.checkIndex(ints, 0) && Utils.checkIndex(strings, 0)) {
                    DataVideo.sVideo.upgrade(ints[0], strings[0]);
                }
            }
            break;

            case 142: {
                if (Utils.checkIndex(ints, 0)) {
                    setMcuShutdownDelay(ints[0]);
                }
            }
            break;
            case 144: {
                if (Utils.checkIndex(ints, 0) && DataCustomer.sCustomer != null) {
                    DataCustomer.sCustomer.fanAutoMode(ints[0] == 1);
                }
            }
            break;
            case 145: {
                if (Utils.checkIndex(ints, 1) && DataCustomer.sCustomer != null) {
                    DataCustomer.sCustomer.setupFanAutoModeTemp(ints[0], ints[1]);
                }
            }
            break;
            case 147: {
                if (Utils.checkIndex(ints, 0)) {
                    boolean to = ints[0] == 1;
                    // Publishes code 147 only on a change, so repeating the current setting sends
                    // nothing.
                    if (DataMain.mBootPlayVideo != to) {
                        DataMain.mBootPlayVideo = to;
                        HandlerMain.update(147, new int[]{ints[0]});
                    }
                }
            }
            break;

            case 148: {
                // Code 148 ignores its payload and sends one fixed MCU command.
                ToolkitDev.writeMcu(0x01, 0x00, 0xA2);
            }
            break;


            case 149: {
                if (Utils.checkIndex(ints, 0)) {
                    setAmbientLightSwitch(ints[0]);
                }
            }
            break;
            case 156: {
                if (Utils.checkIndex(ints, 0)) {
                    HandlerBsp.handleExtraVoice(ints[0]);
                }
            }
            break;
            case 157: {
                if (Utils.checkIndex(ints, 0)) {
                    HandlerBsp.handleExtraNavi(ints[0]);
                }
            }
            break;
            case 158: {
                if (Utils.checkIndex(ints, 0)) {
                    HandlerBsp.handleExtraTips(ints[0]);
                }
            }
            break;

            case 159: {
                // Code 159 tracks a call handled outside the built-in phone path; work is done
                // only when the 0 or 1 state really flips.
                if (Utils.checkIndex(ints, 0)) {
                    boolean to = ints[0] == 1;
                    if (isExtraCalling != to) {
                        Log.e("Qin", " ------- isExtraCalling : " + isExtraCalling + " to new : " + to);
                        isExtraCalling = to;
                        // Listeners and IPC clients learn of the change before audio and standby
                        // are adjusted below.
                        extraCallingChanged.onNotify();
                        HandlerMain.update(159, new int[]{isExtraCalling ? 1 : 0});
                        // Removes a restore left pending from a previous call end, so it cannot
                        // unmute during this transition.
                        HandlerHelper.removeCallbacks(fixThirdCallVolume);
                        if (isExtraCalling) {
                            // At call start mute flag 8192 is lifted, the screen is un-blackened,
                            // standby is left after saving its previous value, and app id 15 is
                            // selected.
                            if (HandlerSound.checkMuteFlag(8192)) {
                                HandlerSound.muteHandle(8192, false);
                            }
                            HandlerMain.blackScreenCmd(0);
                            EventBt.NE_PHONE_WORK.onNotify();
                            DataBt.sStandbyBeforeBtPhoneWork = DataMain.sStandby;
                            if (DataMain.sStandby != 0) {
                                HandlerMain.standbyCmd(0);
                            }
                            DataMain.sCmd.appId(15);
                        } else {
                            // At call end the cleanup runs only if app id 15 is still current, so
                            // a switch away during the call skips it; mute 8192 is set again and
                            // the delayed restore is scheduled.
                            if (DataMain.sAppId == 15) {
                                HandlerSound.muteHandle(8192, true);
                                DataMain.sCmd.appId(-1);
                                // Standby is re-entered only if it was on when the call started,
                                // using the value saved in DataBt.sStandbyBeforeBtPhoneWork.
                                if (DataBt.sStandbyBeforeBtPhoneWork != 0) {
                                    HandlerMain.standbyCmd(1);
                                }
                                // 延时恢复音量
                                HandlerHelper.postDelayed(fixThirdCallVolume, 2 * 1000L);
                            }
                        }
                        // Volume is refreshed on both transitions, after the mute flags have
                        // changed.
                        HandlerSound.fixVol();
                    }
                }
            }
            break;
            case 160: {
                if (Utils.checkIndex(ints, 1)) {
                    cameraPower(ints[0], ints[1]);
                }
            }
            break;
            case 161: {
                // Both property name and value must be non-empty before a system property is
                // written.
                if (Utils.checkIndex(strings, 1) && !Utils.isEmptyStr(strings[0]) && !Utils.isEmptyStr(strings[1])) {
                    Utils.writeSystemProperties(strings[0], strings[1]);
                }
            }
            break;
            case 162: {
                if (Utils.checkIndex(ints, 0)) {
                    // Only an S7731 chip has the dvr whose top state is set; other chips ignore
                    // code 162.
                    if (DataChip.sChip != null && DataChip.sChip instanceof S7731) {
                        ((S7731) DataChip.sChip).dvr.topChanged(ints[0] == 1);
                    }
                }
            }
            break;
            case 163: {
                // Forwards a new serial plugin device name together with the chip's plugin device
                // path; an equal name, a missing chip or a missing customer object skips it.
                // serialPluginDevName itself changes only through updateSerialPlugin.
                if (Utils.checkIndex(strings, 0)
                        && !Utils.equals(strings[0], serialPluginDevName)
                        && DataChip.sChip != null
                        && DataChip.sChip instanceof Chip
                        && DataCustomer.sCustomer != null) {
                    DataCustomer.sCustomer.commonBoardSerialCustomDev(((Chip) DataChip.sChip).getPlusginDevPath(), strings[0]);
                }
            }
            break;
            case 164: {
                if (Utils.checkIndex(strings, 0)) {
                    updateVoicePackage(strings[0]);
                }
            }
            break;
            case 166: {
                if (Utils.checkIndex(ints, 0)) {
                    boolean t = ints[0] == 1;
                    // Codes 165 to 167 share one pattern: compare, update the field, publish under
                    // the same code, then save under keys 223 to 225, which loadConfigure reads
                    // back.
                    if (t != isCarLinkWirelessedAuto) {
                        isCarLinkWirelessedAuto = t;
                        HandlerMain.update(cmdCode, new int[]{(isCarLinkWirelessedAuto ? 1 : 0)});
                        HandlerStore.armStore(225,
                                (isCarLinkWirelessedAuto ? 1 : 0));
                    }
                }
            }
            break;
            case 165: {
                if (Utils.checkIndex(ints, 0) && ints[0] != rememberType) {
                    rememberType = ints[0];
                    HandlerMain.update(cmdCode, new int[]{rememberType});
                    HandlerStore.armStore(
                            223, rememberType);
                }
            }
            break;
            case 167: {
                if (Utils.checkIndex(ints, 0)) {
                    boolean t = ints[0] == 1;
                    if (t != isCarLinkWiredAuto) {
                        isCarLinkWiredAuto = t;
                        HandlerMain.update(cmdCode, new int[]{(isCarLinkWiredAuto ? 1 : 0)});
                        HandlerStore.armStore(224,
                                (isCarLinkWiredAuto ? 1 : 0));
                    }
                }
            }
            break;

            case 170: {
                // callStateOfCp changes only here; listeners of callStateOfCpChanged read it
                // through getCpCallStateOfCarlink.
                if (Utils.checkIndex(ints, 0) && callStateOfCp != ints[0]) {
                    callStateOfCp = ints[0];
                    callStateOfCpChanged.onNotify();
                }
            }
            break;
            case 171: {
                // Sends a backlight request only when the type differs; backlightType itself
                // changes later through updateBlackLight.
                if (Utils.checkIndex(ints, 0) && backlightType != ints[0]) {
                    setBlackLight(ints[0]);
                }
            }
            break;
            case 172: {
                if (Utils.checkIndex(ints, 0)) {
                    extraMicEnable(ints[0]);
                }
            }
            break;
            case 175: {
                // Negative values are rejected; the value goes as two bytes, byte 0 before byte 1,
                // the reverse order of setMcuShutdownDelay.
                if (Utils.checkIndex(ints, 0) && ints[0] >= 0) {
                    ToolkitDev.writeMcu(0x7f, Utils.byteIndex(ints[0], 0), Utils.byteIndex(ints[0], 1));
                }
            }
            break;

            case 177: {
                // ints[0] selects the screen-saver field: 0 on state, 1 waiting time, 2 enable;
                // register replays the same three pairs.
                if (Utils.checkIndex(ints, 1)) {
                    if (ints[0] == 0) {
                        setScreenSaverOn(ints[1]);
                    } else if (ints[0] == 1) {
                        setScreenSaverWaitingTime(ints[1]);
                    } else if (ints[0] == 2) {
                        setScreenSaverEnable(ints[1]);
                    }
                }
            }
            break;
            case 178: {
                if (Utils.checkIndex(ints, 0)) {
                    setUiMode(ints[0]);
                }
            }
            break;
            case 180: {
                if (Utils.checkIndex(ints, 0)) {
                    setIsReverseShakingEnable(ints[0]);
                }
            }
            break;

            case 181: {
                if (Utils.checkIndex(ints, 0)) {
                    // Any value other than 1 becomes 0.
                    HandlerMain.lamplet(ints[0] == 1 ? 1 : 0);
                }
            }
            break;
            case 182: {
                if (Utils.checkIndex(ints, 1)) {
                    // The stored link type is read before the fields change, so the clear check
                    // below compares against the previous value.
                    String origin = Configure.Property.PHONE_LINK_TYPE.strValue("");
                    // The command is ignored only when both mode and state match; any change fires
                    // NE_MOBILE_LINK and publishes {mode, state}.
                    if (!(mLinkMode == ints[0] && mLinkState == ints[1])) {
                        mLinkMode = ints[0];
                        mLinkState = ints[1];
                        Log.e("HDL", "=======>>>  mLinkMode: " + mLinkMode + " mLinkState: " + mLinkState);
                        EventMain.NE_MOBILE_LINK.onNotify();
                        HandlerMain.update(cmdCode, new int[]{mLinkMode, mLinkState});
                        // 记录无线连接方式, 断开后清除
                        if (mLinkState == 5) {
                            // State 5 with mode 1 or 3 records a wireless link type; state 3
                            // clears it only if a wireless type was recorded, so other types
                            // survive disconnects.
                            if (mLinkMode == 1) {
                                Configure.Property.PHONE_LINK_TYPE.setValue("carplay_wireless");
                            } else if (mLinkMode == 3) {
                                Configure.Property.PHONE_LINK_TYPE.setValue("auto_wireless");
                            }

                        } else if ((origin.equals("carplay_wireless") || origin.equals("auto_wireless")) && mLinkState == 3) {
                            Configure.Property.PHONE_LINK_TYPE.setValue("");
                        }
                    }
                }
            }
            break;
            case 185: {
                if (Utils.checkIndex(strings, 0)) {
                    setCustomApp(strings[0]);
                }
            }
            break;
            case 186: {
                if (Utils.checkIndex(strings, 0)) {
                    // The package is published unchanged, then a Receiver.FixRunnable for it is
                    // posted one second later on HandlerRemove.
                    HandlerMain.update(cmdCode, strings);
                    String pkg = strings[0];
                    if (pkg != null) {
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), new Receiver.FixRunnable(pkg), 1000L);
                    }
                }
            }
            break;
            case 187: {
                if (Utils.checkIndex(ints, 1)) {
                    // ints[0] is the flag (0 current, 1 day, 2 night) and ints[1] the brightness,
                    // as setupSecondDisplayBrightness expects.
                    setupSecondDisplayBrightness(ints[0], ints[1]);
                }
            }
            break;
            case 188: {
                if (Utils.checkIndex(ints, 0)) {
                    setSecondDisplayBlack(ints[0] == 1);
                }
            }
            break;
            case 189: {
                if (Utils.checkIndex(ints, 0)) {
                    setBootBlackScreen(ints[0] == 1);
                }
            }
            break;
            case 191: {
                if (Utils.checkIndex(ints, 0)) {
                    setSecondBootBlackScreen(ints[0] == 1);
                }
            }
            break;
            case 192: {
                if (Utils.checkIndex(ints, 1)) {
                    ToolkitDev.writeMcu(0x12, ints[0], ints[1]);
                }
            }
            break;
            case 193: {
                if (Utils.checkIndex(ints, 1)) {
                    // Arrays.equals also compares length, so a payload longer than two never
                    // matches and always republishes its first two values; a two-value payload
                    // equal to the current state is dropped.
                    if (!Arrays.equals(ints, mVideoState)) {
                        mVideoState[0] = ints[0];
                        mVideoState[1] = ints[1];
                        update(cmdCode, mVideoState, null, null);
                    }
                }
            }
            break;
            case 194: {
                if (Utils.checkIndex(ints, 0)) {
                    // Code 194 is republished as received, with no stored state.
                    update(cmdCode, ints, null, null);
                }
            }
            break;
            case 196: {
                if (Utils.checkIndex(ints, 1)) {
                    int kind = ints[0];
                    int value = ints[1];
                    // Only kind 0 is handled, matching the 0 index setAmbientSwitchArm publishes;
                    // other kinds are ignored.
                    if (kind == 0) {
                        setAmbientSwitchArm(value);
                    }
                }
            }break;
            case 197: {
                if (Utils.checkIndex(ints, 0)) {
                    updateCastType(ints[0]);
                }
            }break;
            case 201: {
                // Code 201 switches one debug log flag of the message view; ints[1] equal to 1
                // means on.
                if(intsOk(ints,2)) {
                    final int flag = ints[0];
	                final DebugView msgView = ObjApp.getMsgView();
					final boolean opened = ints[1] == 1 ? true : false;
                    msgView.switchLog(flag, opened);

                  // Opening any flag puts the view into debug mode once; the view is attached on
                  // the UI handler and only if it has no parent yet, so repeated opens never add
                  // it twice.
                  if (opened &&! msgView.isDbg()) {
                      msgView.setDbg(true);
                      HandlerUI.getInstance().post(new Runnable() {

                          @Override
                          public void run() {
                              if (msgView.getParent() == null) {
                                  ObjApp.getWindowManager().addView(msgView, msgView.getWindowLayoutParams());
                              }
                          }
                      });
                  }
                  // The echo always carries 0 or 1 as the second value, whatever number was sent.
                  HandlerMain.update(201,new int[]{ints[0],(opened ? 1 : 0)});
                }
            }break;
            case 202:
                if(Utils.checkIndex(ints,0)){
                    setPanelLightAlwaysOn(ints[0]);
                }
                break;
        }
    }


    /**
     * Synchronous query: only code 0 returns a value, the current app id; every other code returns
     * null.
     */
    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] float0, String[] strings) throws RemoteException {
        ModuleObject ret = null;
        switch (cmdCode) {
            case 0:
                ret = new ModuleObject(DataMain.sAppId);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Updates reaching this module through handleUpdate are not acted on.
     */
    @Override
    protected void handleUpdate(int updatecode, int[] ints, float[] float0, String[] strings) {
    }


    /**
     * Registers the callback in the base class and in mCallbackList for one update code. When
     * updateWhenReg is non-zero, the current value for that code is sent to the new callback right
     * away so it does not wait for the next change; codes not listed send nothing.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int updateWhenReg) throws RemoteException {
        if (callback == null)
            return;
        super.register(callback, updateCode, updateWhenReg);
        mCallbackList.register(callback, updateCode);
        if (updateWhenReg != 0) {
            switch (updateCode) {
                case 0:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sAppId});
                    break;
                case 1:
                    // A negative sMcuOnForUi sends nothing.
                    if (DataMain.sMcuOnForUi >= 0) {
                        mCallbackList.updateForCallBack(callback, updateCode,
                                new int[]{DataMain.sMcuOnForUi});
                    }
                    break;
                case 2:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sStandby});
                    break;
                case 3:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sBlackScreen});
                    break;
                case 4:
                // Codes 4 and 181 both report DataMain.sLamplet.
                case 181:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sLamplet});
                    break;
                case 5:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sAnyKeyBoot});
                    break;
                case 6:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sNaviOnBoot});
                    break;
                case 7:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sHandbrake});
                    break;
                case 8:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sHandbrakeEnable});
                    break;
                case 9:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sExistSd1OnArm});
                    break;
                case 10:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sExistSd2OnArm});
                    break;
                case 11:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sExistUsbOnArm});
                    break;
                case 12:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sHostBackcar});
                    break;
                case 13:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadar});
                    break;
                case 14:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarFl});
                    break;
                case 15:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarFml});
                    break;
                case 16:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarFmr});
                    break;
                case 17:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarFr});
                    break;
                case 18:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarRl});
                    break;
                case 19:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarRml});
                    break;
                case 20:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarRmr});
                    break;
                case 21:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sRadarRr});
                    break;
                case 22:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sBackcarRadar});
                    break;
                case 23:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sBackcarTrackEnable});
                    break;
                case 24:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sBackcarMirror});
                    break;
                case 25:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sCutAccPower});
                    break;
                case 26:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sOsdTime});
                    break;
                case 27:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBackcarRadarEnable});
                    break;
                case 28:
                    mCallbackList.updateForCallBack(callback, updateCode, DataMain.sNaviPackage);
                    break;
                case 29:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLampletByTime});
                    break;
                case 31:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBrightLevel});
                    break;
                case 32:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBrightLevelDay});
                    break;
                case 33:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBrightLevelNight});
                    break;
                case 34:
                    mCallbackList.updateForCallBack(callback, updateCode, DataMain.sMcuVer);
                    break;
                case 35:
                    mCallbackList.updateForCallBack(callback, updateCode, DataMain.sMcuSerial);
                    break;
                case 36:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sAutoBlackScreen});
                    break;
                case 38:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sMcuPowerOption});
                    break;
                case 39:
                    // Each hidden package is sent with flag 0, the same shape hideApp uses for
                    // hide events, under the lock so a concurrent hideApp cannot interleave.
                    synchronized (lock) {
                        for (int i = 0; i < mHiddenApps.size(); i++) {
                            mCallbackList.updateForCallBack(callback,
                                    updateCode, 0,
                                    mHiddenApps.get(i));
                        }
                    }
                    HandlerMain.appVisibility(callback);
                    break;
                case 40:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sTempOut});
                    break;
                case 41:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sSteerAngle});
                    break;

                case 43:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sSleepWakeup});
                    break;
                case 45:
                    // Codes 45, 72 and 118 go through HandlerMain or HandlerCanbus instead of
                    // mCallbackList.updateForCallBack, so they are not aimed at the new callback
                    // alone.
                    HandlerMain.update(45, new int[]{5, DataMain.sMcuNeedUpdate});
                    break;
                case 46:
                    HandlerMain.updateMcuErrorCode(callback);
                    break;
                case 47:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBackcarType});
                    break;
                case 49:
                    mCallbackList.updateForCallBack(callback, updateCode, DataMain.sId3Title);
                    break;
                case 50:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sAccOn});
                    break;
                case 51:
                    mCallbackList
                            .updateForCallBack(callback, updateCode, new int[]{DataMain.sPanelKeyType});
                    break;
                case 52:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLampletOnBoot});
                    break;
                case 53:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLampOnAlawys});
                    break;
                case 54:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLampletColorCtrl});
                    break;
                case 55:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sPanoramaOn});
                    break;
                case 56:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sFanCycle});
                    break;
                case 57:
                    // The tick counter is read while holding HandlerMain.TICK_MODULE_MAIN; a tick
                    // above 2 is reported as 1, otherwise 0.
                    synchronized (HandlerMain.TICK_MODULE_MAIN) {
                        mCallbackList.updateForCallBack(callback, updateCode, new int[]{(DataMain.sVaAudioOccupiedTick > 2 ? 1 : 0)});
                    }
                    break;
                case 58:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sMirrorUpDownAv1,
                            DataMain.sMirrorUpDownAv2, DataMain.sMirrorUpDownAv3});
                    break;
                case 59:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{
                            DataMain.sMcuRequestVideoAv1, DataMain.sMcuRequestVideoAv2,
                            DataMain.sMcuRequestVideoAv3});
                    break;
                case 102:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sTrcakReverseEnable});
                    break;
                case 62:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sMcuBootOn});
                    break;
                case 63:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sPanelKeyTypeCnt});
                    break;
                case 64:
                    // Sends one {index, value} pair for each of the 34 custom gesture slots.
                    for (int i = 0; i < 34; i++) {
                        mCallbackList.updateForCallBack(callback, 64, new int[]{i, DataGuesture.GUESTURE_CUSTOM[i]});
                    }
                    break;
                case 65:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sHostbackcarEnable});
                    break;
                case 66:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sCutAccTurnOffLcdc});
                    break;
                case 67:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sEcarLink});
                    break;

                case 68:
                    // With DeviceManager enabled, codes 68 to 70 are handed to it; when it is
                    // disabled, 69 and 70 send the stored DataMain signal values instead, while 68
                    // sends nothing.
                    if (DeviceManager.getManager().isEnable()) {
                        DeviceManager.getManager().register(callback, updateCode);
                    }
                    break;
                case 69:
                    if (DeviceManager.getManager().isEnable()) {
                        DeviceManager.getManager().register(callback, updateCode);
                    } else {
                        Log.e("image", "22 DataMain.sSignalOn = " + DataMain.sSignalOn);
                        mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.sSignalOn});
                    }
                    break;
                case 70:
                    if (DeviceManager.getManager().isEnable()) {
                        DeviceManager.getManager().register(callback, updateCode);
                    } else {
                        Log.e("image", String.format("register ------------>>>> DataMain.sSignalNtscPal : %d", DataMain.sSignalNtscPal));
                        mCallbackList.updateForCallBack(callback, updateCode,
                                new int[]{DataMain.sSignalNtscPal});
                    }
                    break;
                case 71:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sCutAccDelayCloseScreen});
                    break;
                case 72: {
                    HandlerCanbus.airControl();
                }
                break;
                case 73:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sAuxEnable});
                    break;
                case 76:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sSleepAirplane});
                    break;
                case 78:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLampletCleanOn});
                    break;
                case 79:
                    // Two messages: index 0 with the on state and index 2 with the color.
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{0, DataMain.sAmbientLightOn});
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{2, DataMain.sAmbientLightColor});
                    break;
                case 80:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sFlashWrite});
                    break;
                case 81:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.backcarOr360camera});
                    break;
                case 82:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sPanelKeyEnable});
                    break;
                case 83:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.s360BackCarEnable});
                    break;
                case 84:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            DataMain.sSpiOsdVer);
                    break;
                case 85:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            DataMain.sSpiMcuVer);
                    break;
                case 86:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarParkEnable});
                    break;
                case 87:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sTrunkState});
                    break;
                case 88:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sStartStopEnable});
                    break;
                case 89:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRollKeyEnable, DataMain.sRollKeyType});
                    break;
                case 90:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarRSF});
                    break;
                case 91:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarRSMF});
                    break;
                case 92:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarRSMB});
                    break;
                case 93:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarRSB});
                    break;
                case 94:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarLSF});
                    break;
                case 95:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarLSMF});
                    break;
                case 96:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarLSMB});
                    break;
                case 97:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sRadarLSB});
                    break;
                case 98:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sCncAux1, DataMain.sCncAux2});
                    break;
                case 99:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sLedColor});
                    break;
                case 100:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sUsbErrorEnable});
                    break;
                case 101:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sGpsSpeed});
                    break;
                case 105:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{0, DataMain.sVideoOutputType});
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{1, DataMain.sVideoOutputHoriSync});
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{2, DataMain.sVideoOutputVertSync});
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{3, DataMain.sVideoOutputHoriPos});
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{4, DataMain.sVideoOutputVertPos});
                    break;

                case 107:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sMicType});
                    break;
                case 108:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sVideoAuxTv});
                    break;
                case 109:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sVcomvatage});
                    break;
                case 111:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataSound.sNaviSoundOn});
                    break;
                case 112:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sAudioTvIpod});
                    break;
                case 114:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sPowerVatage});
                    break;
                case 115:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sBoardCurrent});
                    break;
                case 116:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sVavdd});
                    break;
                case 117:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.statusBarScreenShotsEnable});
                    break;
                case 118:
                    HandlerMain.handleGpioUpdate(-1);
                    break;
                case 119:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.mCameraVotage});
                    break;
                case 120:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.mSteerType});
                    break;
                case 121:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.mAhdEnable});
                    break;
                case 122:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            DataMain.reservingPkg);
                    break;
                case 123:
                    // Skipped when either value is negative.
                    if (ambMode >= 0 && ambColor >= 0)
                        mCallbackList.updateForCallBack(callback, updateCode,
                                new int[]{ambMode, ambColor});
                    break;
                case 124: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            thirdDvr);
                    break;
                }
                case 125: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{cameraAlwaysPower});
                    break;
                }
                case 126: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{frontCameraEnable});
                    break;
                }
                case 127: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            LockManager.getInstance().getPassword());
                    break;
                }
                case 128: {
                    List<String> devices = LockManager.getInstance().getPassDevics();
                    String[] pass = null;
                    // An empty device list sends a null string array rather than an empty one.
                    if (devices.size() > 0) {
                        pass = new String[devices.size()];
                        devices.toArray(pass);
                    }
                    mCallbackList.updateForCallBack(callback, updateCode, null, null, pass);
                    break;
                }
                case 129: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{LockManager.getInstance().isLocked() ? 1 : 0});
                    break;
                }
                case 130: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{staticTrackEnable});
                    break;
                }
                case 131: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{LockManager.getInstance().isEnable() ? 1 : 0});
                    break;
                }
                case 138: {
                    // With no top component two empty strings are sent, so the client always
                    // receives two entries.
                    ComponentName top = JumpPage.top();
                    if (top == null) {
                        mCallbackList.updateForCallBack(callback, updateCode, null, null, new String[]{"", ""});
                    } else {
                        mCallbackList.updateForCallBack(callback, updateCode, null, null, new String[]{top.getPackageName(), top.getClassName()});
                    }
                }
                break;
                case 134: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{turnOptions});
                    break;
                }
                case 136: {
                    // Two messages, start (0) and end (1), each as {id, byte 1, byte 0} of the
                    // packed lamplet time, the same shape updateLamptTime publishes.
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{0, Utils.byteIndex(startTimeOfLamplet, 1), Utils.byteIndex(startTimeOfLamplet, 0)});
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{1, Utils.byteIndex(endTimeOfLamplet, 1), Utils.byteIndex(endTimeOfLamplet, 0)});
                }
                break;
                case 137: {
                    final String SYU_IMAGE_IN_INIT = "syu.imageic.inited";
                    int old = Utils.getPropForInt(SYU_IMAGE_IN_INIT, 0);
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{Utils.getPropForInt(SYU_IMAGE_IN_INIT, old)});
                }
                break;
                case 142: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{mcuShutdownDelay});
                }
                break;
                case 144: {
                    if (DataCustomer.sCustomer != null) {
                        mCallbackList.updateForCallBack(callback, updateCode,
                                new int[]{DataCustomer.sCustomer.isAutoFanCtrl ? 1 : 0});
                    }
                }
                break;
                case 145: {
                    if (DataCustomer.sCustomer != null) {
                        mCallbackList.updateForCallBack(callback, updateCode, DataCustomer.sCustomer.tempsOffanCtl);
                    }
                }
                break;
                case 149: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{ambSwitch});
                }
                break;
                case 159: {
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{isExtraCalling ? 1 : 0});
                }
                break;
                case 163: {
                    mCallbackList.updateForCallBack(callback, updateCode, serialPluginDevName);
                }
                break;
                case 162:{
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{ToolsJni.getUsbIndex()});
                }break;
                case 164:{
                    mCallbackList.updateForCallBack(callback, updateCode, DataMain.sVoicePkg);
                }break;
                case 165:{
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{rememberType});
                }break;
                case 166:{
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{(isCarLinkWirelessedAuto ? 1 : 0)});
                }
                break;
                case 167:{
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{(isCarLinkWiredAuto ? 1 : 0)});
                }
                break;
                case 168:{
                    // Logs only when the callback list debug flag is on.
                    if (mCallbackList.isDebug)
                        Log.e(mCallbackList.getTag(), "update SCREEN_ON DataMain.sScreenOn:" + DataMain.sScreenOn);
                     mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{DataMain.sScreenOn});
                }break;
                case 171: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{backlightType});
                }
                break;
                case 172: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{extraMic});
                }
                break;
                // Code 174 is always delegated to DeviceManager, without the isEnable check used
                // for 68 to 70.
                case 174: {
                    DeviceManager.getManager().register(callback, updateCode);
                }
                break;
                case 176:
                    mCallbackList.updateForCallBack(callback, updateCode,
                            new int[]{obstacleFlag});
                    break;
                case 177:
                    // Index 0 on state, 1 waiting time, 2 enable, matching the selector of command
                    // 177.
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{0, mScreenSaverOn});
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{1, mScreenSaverWaitingTime});
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{2, mScreenSaverEnable});
                    break;
                case 178:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{uiMode});
                    break;
                case 180:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{isReverseShakingEnable});
                    break;

                case 182: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{mLinkMode, mLinkState});
                }
                break;
                case 183:
                    // Altitude is the only float payload; the int and string slots are null.
                    mCallbackList.updateForCallBack(callback, updateCode, null, new float[]{AltitudeController.me.getAltitude()}, null);
                    break;
                case 185:
                    mCallbackList.updateForCallBack(callback, updateCode, mCustomApp);
                    break;
                case 187:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{0, mSecondDisplayBrightness});
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{1, mSecondDisplayBrightnessDay});
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{2, mSecondDisplayBrightnessNight});
                    break;
                case 188:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{isSecondDisplayBlack ? 1 : 0});
                    break;
                case 189:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{isBootBlackScreen ? 1 : 0});
                    break;
                case 190:
                    mCallbackList.updateForCallBack(callback, updateCode, bootFirstApp);
                    break;
                case 191:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{isSecondDisplayBootBlack ? 1 : 0});
                    break;
                case 193: {
                    mCallbackList.updateForCallBack(callback, updateCode, mVideoState);
                }
                break;
                case 195: {
                    mCallbackList.updateForCallBack(callback, updateCode, activeMedia);
                }break;
                case 196:{
                    // Sends {0, 1} only when the arm switch is exactly 1, so the initial -1 is
                    // reported as 0.
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{0,ambientSwitchArm == 1 ? 1:0});
                }break;
                case 197: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{mCastType});
                }break;
                case 199:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataMain.s7870RightCamera});
                    break;
                case 200: {
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{0,mHandBrakeOrigin});
                }
                break;
                case 201: {
                    final DebugView msgView = ObjApp.getMsgView();
                	// One {flag, 0 or 1} message per log flag the message view holds; nothing when
                	// it has none or is null.
                	if (msgView != null) {
						SparseArray<Boolean> flags = msgView.getFlags();
						int size = flags.size();
						if (size != 0) {
							for (int i = 0; i < size; i++) {
								final int flag = flags.keyAt(i);
								mCallbackList.updateForCallBack(callback, updateCode, new int[] {flag,flags.get(flag) ? 1 : 0 });
							}
						}
					}
                }break;
                case 202:
                    mCallbackList.updateForCallBack(callback, updateCode, new int[]{mPanelLightAlwaysOn});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null callbacks are ignored; only mCallbackList is told to drop the registration, not the
     * base class.
     */
    @Override
    public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
        if (callback == null)
            return;
        mCallbackList.unregister(callback, updateCode);
    }

    /**
     * Changes the third DVR id: saves it under key 387, publishes code 124 and fires
     * thirdDvrOnChanged with the id.
     */
    public void thirdDvrSetup(String dvrId) {
        if (dvrId == null || dvrId.isEmpty() || thirdDvr.equals(dvrId)) return;
        thirdDvr = dvrId;
        HandlerStore.armStore(387, thirdDvr);
        HandlerMain.update(124, new String[]{thirdDvr});
        thirdDvrOnChanged.onNotify(thirdDvr);
    }

    /**
     * Sends the power request to the MCU only when it differs; the field changes right away only
     * if key 200 passes fromAndroid, otherwise it waits for cameraAlwaysPower to be called with
     * the new value.
     */
    void setupCameraAlwaysPower(int v) {
        if (v != cameraAlwaysPower) {
            ToolkitDev.writeMcu(0x0C, 13, v);
            if (HandlerStore.fromAndroid(200)) {
                cameraAlwaysPower(v);
            }
        }
    }

    public NotifyEvent cameraAlwaysPowerChanged = new NotifyEvent();

    /**
     * Records the camera power value, fires cameraAlwaysPowerChanged and publishes code 125, all
     * only on a change.
     */
    public void cameraAlwaysPower(int v) {
        if (v != cameraAlwaysPower) {
            cameraAlwaysPower = v;
            if (cameraAlwaysPowerChanged != null) {
                cameraAlwaysPowerChanged.onNotify();
            }
            HandlerMain.update(125, new int[]{v});
        }
    }

    /**
     * Six-camera hardware forces 0. On a change the front camera app is enabled for exactly 1 and
     * disabled for anything else, and code 126 carries the value as given.
     */
    public void frontCameraEnable(int v) {
        if (HandlerChip.isSixCamera()) {
            v = 0;
        }
        if (frontCameraEnable != v) {
            frontCameraEnable = v;
            ToolkitApp.appEnable(DataApp.sAppFrontCameraPrefix, v == 1 ? 1 : 0);
            HandlerMain.update(126, new int[]{v});
        }
    }

    /**
     * Saves and publishes the static track setting on change; turning it on also sends the
     * HandguijNew request with the fixed arguments shown.
     */
    public void staticTrack(int open) {
        if (staticTrackEnable != open) {
            staticTrackEnable = open;
            HandlerStore.armStore(204, staticTrackEnable);
            HandlerMain.update(130, new int[]{open});
            if (open == 1) {
                HandlerCanbus.HandguijNew(0, 0, true, 0x21C);
            }
        }
    }

    /**
     * 手动控制屏幕旋转
     *
     * @param right 0/1 为左右旋转, 大于1 时为直接指定的角度 (right - 2)
     */
    public void rotateScreen(final int right) {
        // Software rotation runs only when key 1017 passes fromAndroid and ROTATION_BY_HAND is on
        // (default true); otherwise the MCU gets one of two rotate commands, 0xc9 when right is 1
        // and 0xc8 for any other value.
        if (HandlerStore.fromAndroid(1017) && Configure.Property.ROTATION_BY_HAND.booleanValue(true)) {
            // The read, change and write of the rotation record run on the module handler, not on
            // the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (right <= 1) {
                        // Reads the rotation record at 0x424; a valid one starts with 0xaa 0x55
                        // and keeps a quarter-turn index from 0 to 3 in byte 2.
                        byte[] rst = ToolsJni.cmd_148_read_data(0x03, 0x424);
                        Log.e("MCU", "rotateScreen =====>>> " + Arrays.toString(Utils.bytes2Hex(rst)));
                        if (Utils.checkIndex(rst, 2) && rst[0] == (byte) 0xaa && rst[1] == 0x55) {
                            // right 1 steps back one quarter and 0 steps forward, wrapping with +4
                            // and mod 4: stored 0 with right 1 gives (−1+4)%4 = 3, stored 3 with
                            // right 0 gives 4%4 = 0.
                            int src = rst[2] & 0xff;
                            src += right == 1 ? -1 : 1;
                            rst[2] = (byte) ((src + 4) % 4);
                        } else {
                            // 无有效记录时从系统默认方向开始计算
                            int from = SystemProperties.getInt("ro.sf.swrotation", 0) / 90 % 4;
                            // Without a valid record the start is ro.sf.swrotation turned into a
                            // quarter index: 270 gives 270/90%4 = 3, and right 1 then gives
                            // (−1+3+4)%4 = 2; the new record gets the 0xaa 0x55 prefix.
                            byte to = (byte) (((right == 1 ? -1 : 1) + from + 4) % 4);
                            rst = new byte[]{(byte) 0xaa, 0x55, to};
                        }
                        Log.e("MCU", String.format("================>>> rotateScreen %d ", rst[2]));
                        ToolsJni.cmd_149_write_data(rst, 0x424);
                    } else {
                        // Values above 1 write the absolute index right − 2, so 2 selects 0 and 5
                        // selects 3; no wrap is applied here.
                        byte[] rst = {(byte) 0xaa, 0x55, (byte) (right - 2)};
                        ToolsJni.cmd_149_write_data(rst, 0x424);
                    }
                }
            });
        } else {
            ToolkitDev.writeMcu(0x01, 0, right == 1 ? 0xc9 : 0xc8);
        }
        // Runs at once on the caller's thread, while the software rotation itself may still be
        // queued on the handler.
        if (rotateEffect != null) {
            rotateEffect.run();
        }
    }

    /**
     * Asks the MCU to enter the system and retries every second on the UI handler while
     * DataMain.sMcuVer is empty; it stops once a version string is known or
     * stopRequestMcuEnterSystem removes it.
     */
    public Runnable mcuEnterSystem = new Runnable() {
        @Override
        public void run() {
            Handler h = HandlerUI.getInstance();
            if (h != null) {
                // Drops any other queued copy, so only the reschedule below can remain.
                h.removeCallbacks(this);
            }
            Log.e("boot", "===============>> request mcu enter System!!");
            ToolkitDev.writeMcu(0x01, 0, 0);
            // 未收到mcu版本时继续请求
            if (Utils.isEmptyStr(DataMain.sMcuVer) && h != null) {
                h.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Lamplet start and end times in the packed form built by updateLamptTime, with the hour as
     * the first make16Int argument and the minute as the second.
     */
    int endTimeOfLamplet;
    int startTimeOfLamplet;

    /**
     * Only sends the request; the time fields change only through updateLamptTime, whose type
     * codes 0x23 to 0x26 match the sub-codes written here. Out-of-range values are clamped: hour
     * 25 becomes 23, minute −5 becomes 0.
     */
    public void setLamptTime(int lampId, int hour, int minute) {
        hour = Math.max(0, Math.min(hour, 23));
        minute = Math.max(0, Math.min(minute, 59));

        // lampId 0 selects the start time; any other id writes the end time.
        boolean isStartLamp = lampId == 0;
        ToolkitDev.writeMcu(0x06, isStartLamp ? 0x23 : 0x25, hour);
        ToolkitDev.writeMcu(0x06, isStartLamp ? 0x24 : 0x26, minute);
    }

    /**
     * Each call carries one half of a time: 0x23 and 0x24 are start hour and minute, 0x25 and 0x26
     * end hour and minute. The new half is merged with the kept half of the stored value; other
     * types are ignored.
     */
    public void updateLamptTime(int type, int param) {
        Log.e("main", String.format("lamplet type: %2X, value: %2X", type, param));
        int orgiTime = 0;
        int lampletId = -1;
        boolean changed = true;

        switch (type) {
            case 0x23:
                // 开始时间 小时
                orgiTime = Utils.make16Int(param, Utils.byteIndex(startTimeOfLamplet, 0));
                lampletId = 0;
                // Example: type 0x23 with param 8 builds make16Int(8, minute byte of the stored
                // start) and replaces startTimeOfLamplet only if that differs from it.
                changed = orgiTime != startTimeOfLamplet;
                break;
            case 0x24:
                // 开始时间 分钟
                orgiTime = Utils.make16Int(Utils.byteIndex(startTimeOfLamplet, 1), param);
                lampletId = 0;
                changed = orgiTime != startTimeOfLamplet;
                break;
            case 0x25:
                // 结束时间 小时
                orgiTime = Utils.make16Int(param, Utils.byteIndex(endTimeOfLamplet, 0));
                lampletId = 1;
                changed = orgiTime != endTimeOfLamplet;
                break;
            case 0x26:
                // 结束时间 分钟
                orgiTime = Utils.make16Int(Utils.byteIndex(endTimeOfLamplet, 1), param);
                lampletId = 1;
                changed = orgiTime != endTimeOfLamplet;
                break;
            default:
                changed = false;
                break;
        }

        // A change is announced through the module's own onNotify and through HandlerMain.update
        // under code 136, in the {id, byte 1, byte 0} shape register replays.
        if (changed) {
            if (lampletId == 0) {
                startTimeOfLamplet = orgiTime;
            } else {
                endTimeOfLamplet = orgiTime;
            }
            int[] times = new int[]{lampletId, Utils.byteIndex(orgiTime, 1), Utils.byteIndex(orgiTime, 0)};
            onNotify(136, times);
            HandlerMain.update(136, times);
        }
    }

    /**
     * Negative delays are not sent. The delay in seconds goes as two bytes, byte 1 before byte 0;
     * the field changes only through mcuShutdownDelay.
     */
    public void setMcuShutdownDelay(int second) {
        if (second >= 0) {
            ToolkitDev.writeMcu(0x7e, 0, Utils.byteIndex(second, 1), Utils.byteIndex(second, 0));
        }
    }

    /**
     * -1 until a value is loaded or reported, so the first report always publishes code 142.
     */
    int mcuShutdownDelay = -1;

    /**
     * Records and publishes a changed delay; it is saved under key 209 only when that key passes
     * fromAndroid, the same condition loadConfigure uses to apply it again.
     */
    public void mcuShutdownDelay(int v) {
        if (mcuShutdownDelay != v) {
            mcuShutdownDelay = v;
            HandlerMain.update(142, new int[]{v});
            if (HandlerStore.fromAndroid(209)) {
                HandlerStore.armStore(209, v);
            }
        }
    }


    /**
     * Bit field published as code 134; bit 0x00010000 starts set, and reversing moves it between
     * 0x00010000 and 0x00020000.
     */
    int turnOptions = 0x00010000;

    /**
     * Publishes the collected bits, then fires turnOptionsChanged; turnOptions queues it so a
     * burst of bit changes gives one publish.
     */
    final Runnable flushTurnOptions = new Runnable() {

        @Override
        public void run() {
            HandlerMain.update(134, new int[]{turnOptions});
            // 通知车灯 灯光状态
            turnOptionsChanged.onNotify();
        }
    };

    /**
     * Sets or clears the bits in op. Only a real change, and only once handler exists, removes any
     * queued flush and queues a new one 100 ms later; two calls within 100 ms give one publish
     * with both changes.
     */
    public void turnOptions(int op, boolean enable) {
        int origin = turnOptions;

        if (enable) {
            turnOptions |= op;
        } else {
            turnOptions &= ~op;
        }

        if (origin != turnOptions && handler != null) {
            Log.e("Qin", "  ==============>>>  turnOptions: "
                    + Integer.toBinaryString(turnOptions & ~(0)));
            handler.removeCallbacks(flushTurnOptions);
            handler.postDelayed(flushTurnOptions, 100);
        }
    }

    public int getTurnOptions() {
        return turnOptions;
    }

    /**
     * Bit field published as code 176, sent at once on every change instead of through a delayed
     * flush.
     */
    int obstacleFlag = 0;

    /**
     * Same set-or-clear logic as turnOptions; the handler check only gates publishing, the bits
     * change either way.
     */
    public void updateObstacleFlag(int op, boolean enable) {
        int origin = obstacleFlag;
        if (enable) {
            obstacleFlag |= op;
        } else {
            obstacleFlag &= ~op;
        }

        if (origin != obstacleFlag && handler != null) {
            Log.e("Qin", "  ==============>>>  updateObstacleFlag: "
                    + Integer.toBinaryString(obstacleFlag & ~(0)));
            HandlerMain.update(176, new int[]{obstacleFlag});
        }
    }

    /**
     * Bound to NE_BACKCAR in the constructor. Its own reversing field starts at -1 so the first
     * event always applies; sHostBackcar 1 moves the options from 0x00010000 to 0x00020000, and
     * any other value restores 0x00010000.
     */
    final Runnable reversing = new Runnable() {

        int reversing = -1;

        @Override
        public void run() {
            if (reversing != DataMain.sHostBackcar) {
                reversing = DataMain.sHostBackcar;
                // Both calls land within the 100 ms debounce of turnOptions, so listeners see one
                // combined update.
                ModuleMain.this.turnOptions(0x00020000, reversing == 1);
                ModuleMain.this.turnOptions(0x00010000, reversing == 1 ? false : true);
            }
        }

    };

    /**
     * Fed 1 while the GPS speed is positive and 0 otherwise; checkScreenSaverAvailable needs its
     * value to be 0.
     */
    final Marker hasSpeedMarker = new Marker(0, 6);

    /**
     * Bound to NE_GPS_SPEED in the constructor; the countdown is reset only when the marker
     * reports a change, not on every speed sample.
     */
    final Runnable speedChanged = new Runnable() {

        @Override
        public void run() {
            hasSpeedMarker.push(DataMain.sGpsSpeed > 0 ? 1 : 0);
            if (hasSpeedMarker.isChanged()) {
                resetScreenSaverRemain();
            }
        }
    };

    /**
     * Example for an index other than 1: path 2 holds camera 3, and a request with index 3 and
     * reverse 0 matches the held camera, so path 2 switches to 0 and {2, 0} is fired; index 4 with
     * reverse 4 sets camera 4. A request that matches neither rule, or would not change the held
     * value, fires nothing.
     */
    public void videoIdCmd(int path, int cameraIndexId, int reverse) {
        // Camera index 1 always fires {reversing camera from DeviceManager, 1} and leaves
        // cameraState untouched.
        if (cameraIndexId == 1) {
            int playRever = DeviceManager.getManager().getReversingCamera();
            int[] cameraArr = {playRever, 1};
            cameraEvent.onNotify(cameraArr);
        } else {
            int orgiCam = cameraState.get(path, 0);
            if (cameraIndexId == reverse || (reverse == 0 && cameraIndexId == orgiCam)) {
                Log.d("image", "DataMain.sVideoId = " + DataMain.sVideoId + "   request = " + reverse);
                if (orgiCam != reverse) {
                    cameraState.put(path, reverse);
                    cameraEvent.onNotify(new int[]{path, reverse});
                }
            }
        }
    }

    /**
     * Only sends the request; ambSwitch changes through ambientLightSwitch. Exactly 1 sends the on
     * command, anything else the off command.
     */
    public void setAmbientLightSwitch(int ambientLightSwitch) {
        if (ambientLightSwitch == 1) {
            ToolkitDev.writeMcu(0x01, 0, 0xc6);
        } else {
            ToolkitDev.writeMcu(0x01, 0, 0xc7);
        }
    }

    /**
     * Normalizes to 0 or 1 and publishes code 149 on change.
     */
    public void ambientLightSwitch(int switchAmb) {
        switchAmb = switchAmb == 1 ? 1 : 0;
        if (ambSwitch != switchAmb) {
            ambSwitch = switchAmb;
            HandlerMain.update(149, new int[]{ambSwitch});
        }
    }

    /**
     * Only camera 5 is handled; power is normalized to 1 or 0 to pick one of two MCU commands, and
     * other cameras are ignored.
     */
    public void cameraPower(int camera, int power) {
        switch (camera) {
            case 5:
                power = power == 1 ? 1 : 0;
                ToolkitDev.writeMcu(0x01, 0, power == 1 ? 0xa4 : 0xa3);
                break;
        }
    }

    /**
     * Third-party call flag, owned by command 159 and replayed for register code 159.
     */
    boolean isExtraCalling = false;

    public boolean isExtraCalling() {
        return isExtraCalling;
    }

    int callStateOfCp = 0;

    public int getCpCallStateOfCarlink() {
        return callStateOfCp;
    }

    // 当前使用设备名称
    String serialPluginDevName = "NULL";

    /**
     * Ignores empty names and the current one; starting from the "NULL" string, any first real
     * name is accepted, saved under key 216 and published as code 163.
     */
    public void updateSerialPlugin(String name) {
        if (!Utils.equals(name, serialPluginDevName) && !Utils.isEmptyStr(name)) {
            serialPluginDevName = name;
            HandlerStore.armStore(216, name);
            HandlerMain.update(163,
                    new String[]{name});
        }
    }

    // 更新语音包，为空时清除
    public void updateVoicePackage(String voicePackage) {
        // An empty package clears a set voice package. A non-empty one must be installed and
        // different to be saved under key 215 and published as code 164; an empty request with
        // nothing set does nothing.
        if (Utils.isEmptyStr(voicePackage) && !Utils.isEmptyStr(DataMain.sVoicePkg)) {
            DataMain.sVoicePkg = "";
            HandlerStore.armStore(215, DataMain.sVoicePkg);
            HandlerMain.update(164,
                    new String[]{DataMain.sVoicePkg});
        } else if (!Utils.isEmptyStr(voicePackage)
                && JumpPage.isInstalled(App.getInstance(), voicePackage)
                && !Utils.equals(voicePackage, DataMain.sVoicePkg)) {
            DataMain.sVoicePkg = voicePackage;
            HandlerStore.armStore(215, DataMain.sVoicePkg);
            HandlerMain.update(164,
                    new String[]{DataMain.sVoicePkg});
        }
    }


    // 倒车carplay状态
    int reverseCarlayState = 0;

    /**
     * Normalizes to 0 or 1 and publishes code 169 only on change; register has no replay for this
     * code.
     */
    public void updateReverseCarplayState(int argint) {
        argint = argint == 1 ? 1 : 0;
        if (reverseCarlayState != argint) {
            reverseCarlayState = argint;
            HandlerMain.update(169,
                    new int[]{reverseCarlayState});
        }

    }


    int extraMic = 0;

    /**
     * Same platform gate as loadConfigure. A change saves key 229, publishes code 172 and drives
     * IO 15.
     */
    void extraMicEnable(int value) {
        if (DataChip.isPlatform(51) || HandlerChip.isChip(10) || HandlerChip.isChip(11) || HandlerChip.isChip(13)) {
            if (value != extraMic) {
                // The comparison uses the raw value, so with extraMic at 1 a value of 2 passes and
                // rewrites 1.
                extraMic = value > 0 ? 1 : 0;
                HandlerStore.armStore(229, extraMic);
                HandlerMain.update(172, new int[]{extraMic});
                ToolsJni.cmd_251_Normal_Io_Set(15, extraMic > 0 ? 1 : 0);
            }
        }
    }

    /**
     * 背光类型
     *
     * @see ModuleMain#updateBlackLight(int)
     */
    int backlightType = 0;
    /**
     * 副屏白天亮度
     */
    int mSecondDisplayBrightnessDay = 0;
    /**
     * 副屏夜晚亮度
     */
    int mSecondDisplayBrightnessNight = 0;

    public int getBacklightType() {
        return backlightType;
    }

    /**
     * Records the reported backlight type, re-syncs SunshineTimeObserver's night state and
     * publishes code 171.
     */
    public void updateBlackLight(int type) {
        if (backlightType != type) {
            backlightType = type;
            // 同步
            SunshineTimeObserver.observer.syncNight();
            HandlerMain.update(171, new int[]{
                    backlightType
            });
        }
    }

    /**
     * Request only: type 2 selects one MCU command and every other type the other; nothing is sent
     * when the type already matches.
     */
    public void setBlackLight(int type) {
        if (backlightType != type) {
            ToolkitDev.writeMcu(0x01, 0, ((type == 2) ? 0xDB : 0xDC));
        }
    }

    /**
     * Screen-saver state: enable and on are 0 or 1, the remaining count is decremented once per
     * screenSaverTick call, and -1 marks not set.
     */
    int mScreenSaverEnable = 0;
    int mScreenSaverOn = 0;
    int mScreenSaverRemain = -1;
    int mScreenSaverWaitingTime = -1;


    /**
     * Plain holders with no logic in this class.
     */
    public int phoneAudioMode;
    public int selectedSource;

    public void setSelectedSource(int source) {
        selectedSource = source;
    }

    public void setAmbientEnabled(boolean ambientEnabled) {
        DataMain.ambientEnabled = ambientEnabled;
    }

    /**
     * Normalizes to 0 or 1; a change saves key 1004, publishes {2, enable} under code 177 and
     * rearms the countdown.
     */
    public void setScreenSaverEnable(int enable) {
        enable = enable > 0 ? 1 : 0;
        if (mScreenSaverEnable != enable) {
            mScreenSaverEnable = enable;
            HandlerStore.armStore(1004, mScreenSaverEnable);
            HandlerMain.update(177, new int[]{2, enable});
            resetScreenSaverRemain();
        }
    }

    /**
     * Not saved; a change publishes {0, on} and rearms the countdown. While on,
     * resetScreenSaverRemain does nothing until it is turned off again.
     */
    public void setScreenSaverOn(int on) {
        on = on > 0 ? 1 : 0;
        if (mScreenSaverOn != on) {
            mScreenSaverOn = on;
            HandlerMain.update(177, new int[]{0, on});
            resetScreenSaverRemain();
        }
    }

    public void switchScreenSaver() {
        if (mScreenSaverOn == 0) {
            setScreenSaverOn(1);
        } else {
            setScreenSaverOn(0);
        }
    }

    /**
     * Values under 30 are stored as 30: 10 becomes 30, saved under key 1001 and published as {1,
     * 30}. The comparison uses the raw value, so sending 10 again republishes 30.
     */
    public void setScreenSaverWaitingTime(int time) {
        if (mScreenSaverWaitingTime != time) {
            mScreenSaverWaitingTime = time;
            if (mScreenSaverWaitingTime < 30) mScreenSaverWaitingTime = 30;
            HandlerMain.update(177, new int[]{1, mScreenSaverWaitingTime});
            HandlerStore.armStore(1001, mScreenSaverWaitingTime);
            if (mScreenSaverWaitingTime <= 0) {
                mScreenSaverRemain = -1;
            } else {
                resetScreenSaverRemain();
            }
        }
    }

    /**
     * The saver is usable only when enabled and the speed marker reads 0.
     */
    public boolean checkScreenSaverAvailable() {
        return mScreenSaverEnable == 1 && hasSpeedMarker.getValue() == 0;
    }

    /**
     * Arms the countdown with the full waiting time, only when the saver is usable, currently off
     * and the waiting time positive.
     */
    public void resetScreenSaverRemain() {
        if (checkScreenSaverAvailable() && mScreenSaverOn == 0 && mScreenSaverWaitingTime > 0) {
            mScreenSaverRemain = mScreenSaverWaitingTime;
            Log.e("Qin", "===============>> resetScreenSaverRemain mScreenSaverRemain: " + mScreenSaverRemain);
        }
    }

    /**
     * When unusable it zeroes the count and turns the saver off. Otherwise a waiting time of 60
     * reaches 0 on the 60th call and turns the saver on, after which counting stops until the
     * countdown is rearmed.
     */
    public void screenSaverTick() {
        if (!checkScreenSaverAvailable()) {
            mScreenSaverRemain = 0;
            setScreenSaverOn(0);
        } else if (mScreenSaverOn == 0 && mScreenSaverWaitingTime > 0 && mScreenSaverRemain > 0) {
            mScreenSaverRemain--;
            Log.e("Qin", "===============>> screenSaverTick mScreenSaverRemain: " + mScreenSaverRemain);
            if (mScreenSaverRemain == 0) {
                setScreenSaverOn(1);
            }
        }
    }

    /**
     * -1 until loaded; only 0 (auto), 1 and 2 are accepted.
     */
    int uiMode = -1;

    /**
     * Out-of-range or unchanged values are ignored; otherwise the mode is published as code 178
     * and saved under key 1002 before the system night mode is touched.
     */
    public void setUiMode(int mode) {
        if (!(mode >= 0 && mode <= 2) || uiMode == mode) {
            return;
        }
        uiMode = mode;
        HandlerMain.update(178, new int[]{mode});
        HandlerStore.armStore(1002, mode);
        if(App.getInstance().isSupportNightModeCtl()){
            // 0 自动, 1 白天, 2 夜晚
            int toMode = uiMode != 0 ? uiMode : (DataMain.sLamplet == 1 ? 2 : 1);
            // Auto mode follows the lamplet: sLamplet 1 gives night (2), anything else day (1).
            UiModeManager mUiModeManager = (UiModeManager)App.getInstance().getSystemService(App.getInstance().UI_MODE_SERVICE);
            // From API 29 setNightModeActivated is called by reflection; from API 22 to 28
            // setNightMode is used; older versions only get the delayed navigation call below.
            if (Build.VERSION.SDK_INT >= 29) {
                new ReflexMethod("setNightModeActivated")
                        .target(mUiModeManager)
                        .params(toMode == 2)
                        .call();
            }else if(Build.VERSION.SDK_INT >= 22){
                mUiModeManager.setNightMode(toMode == 2 ? UiModeManager.MODE_NIGHT_YES
                        : UiModeManager.MODE_NIGHT_NO);
            }
            final int night = toMode == 2 ? 1 : 0;
            // 600 ms later the navigation day or night light is set to match, 1 for night.
            HandlerHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToolkitApp.controlAutoNaviDayLight(night);
                }
            }, 600);
        }
    }

    public int getUiMode() {
        return uiMode;
    }

    /**
     * 是否开启倒车防抖
     */
    int isReverseShakingEnable = -1;

    /**
     * The early return compares the raw argument; anything other than 1 is stored as 0, so 5 is
     * stored as 0. A change saves key 1003 and publishes code 180.
     */
    public void setIsReverseShakingEnable(int isReverseShakingEnable) {
        if (isReverseShakingEnable == this.isReverseShakingEnable) {
            return;
        }
        this.isReverseShakingEnable = isReverseShakingEnable == 1 ? 1 : 0;
        HandlerStore.armStore(1003, this.isReverseShakingEnable);
        HandlerMain.update(180, new int[]{this.isReverseShakingEnable});
    }

    public boolean isReverseShakingEnable() {
        return isReverseShakingEnable == 1;
    }

    /**
     * Plain flag with setter and getter only; nothing in this class reads it.
     */
    boolean isBacklightLinkage = true;

    public void setBacklightLinkage(boolean linkage) {
        this.isBacklightLinkage = linkage;
    }

    public boolean isBacklightLinkage() {
        return isBacklightLinkage;
    }

    // 当前手机连接的链接方式
    public int mLinkMode = -1;
    // 当前手机连接的状态
    public int mLinkState = 3;

    /**
     * The package must differ from the current one and be installed; it is then saved under key
     * 1016 and published as code 185.
     */
    public void setCustomApp(String app) {
        if (!Utils.equals(mCustomApp, app) && JumpPage.isInstalled(app)) {
            mCustomApp = app;
            HandlerStore.armStore(1016, mCustomApp);
            HandlerMain.update(185, new String[] { mCustomApp });
        }
    }

    public void switchCustomApp() {
        JumpPage.switchAppByPkg(mCustomApp);
    }

    /**
     * Reported active second-display brightness, replayed as index 0 of code 187;
     * setupSecondDisplayBrightness2Mcu skips the MCU write when the target already equals it.
     */
    int mSecondDisplayBrightness = 50;
    boolean isSecondDisplayBlack = false;

    /**
     * Records a reported brightness and publishes {0, value} under code 187.
     */
    public void secondDisplayBrightness(int value) {
        if (this.mSecondDisplayBrightness != value) {
            this.mSecondDisplayBrightness = value;
            HandlerMain.update(187, new int[]{0, value});
        }
    }

    /**
     * Records the reported black state; setSecondDisplayBlack only sends requests.
     */
    public void secondDisplayBlack(boolean black) {
        if (this.isSecondDisplayBlack != black) {
            this.isSecondDisplayBlack = black;
            HandlerMain.update(188, new int[]{black ? 1 : 0});
        }
    }

    public void setSecondDisplayBlack(boolean isBlack) {
        if (this.isSecondDisplayBlack != isBlack) {
            ToolkitDev.writeMcu(0x01, 0x00, isBlack ? 0x35 : 0x36);
        }
    }

    public boolean isSecondDisplayBlack() {
        return isSecondDisplayBlack;
    }


    /**
     * Guards the check-then-add and remove sequences on mHiddenApps; the CopyOnWriteArrayList lets
     * readers iterate without it.
     */
    private final Object lock = new Object();
    public CopyOnWriteArrayList<String> mHiddenApps = null;

    /**
     * Used only during construction, so nothing is published.
     */
    private void addInitHidden(String packagen) {
        synchronized (lock) {
            if (!Utils.isEmptyStr(packagen) && !mHiddenApps.contains(packagen)) {
                mHiddenApps.add(packagen);
            }
        }
    }

    public void hideApp(String packagen, boolean hidden) {
        hideApp(packagen, hidden, null);
    }

    /**
     * Hides or shows a package under the lock, with flag 0 for hidden and 1 for shown. With c null
     * the change goes through HandlerMain.updateStrs, otherwise only to that callback; empty names
     * and requests that change nothing send nothing.
     */
    public void hideApp(String packagen, boolean hidden, IModuleCallback c) {
        synchronized (lock) {
            if (!Utils.isEmptyStr(packagen)) {
                if (hidden && !mHiddenApps.contains(packagen)) {
                    mHiddenApps.add(packagen);
                    if (c == null) {
                        HandlerMain.updateStrs(39, 0,
                                packagen);
                    } else {
                        mCallbackList.updateForCallBack(c, 39,
                                0, packagen);
                    }
                } else if (!hidden && mHiddenApps.contains(packagen)) {
                    mHiddenApps.remove(packagen);
                    if (c == null) {
                        HandlerMain.updateStrs(39, 1,
                                packagen);
                    } else {
                        mCallbackList.updateForCallBack(c, 39,
                                1, packagen);
                    }
                }
            }
        }
    }


    boolean isBootBlackScreen = false;

    /**
     * Records the value, publishes code 189, sends one of two MCU commands and notifies local
     * listeners, all only on a change.
     */
    public void setBootBlackScreen(boolean isBlack) {
        if (isBootBlackScreen != isBlack) {
            isBootBlackScreen = isBlack;
            HandlerMain.update(189, new int[]{isBootBlackScreen ? 1 : 0});
            ToolkitDev.writeMcu(0x01, 0x00, isBootBlackScreen ? 0x92 : 0x93);
            onNotify(189, isBootBlackScreen);
        }
    }

    boolean isSecondDisplayBootBlack = false;

    /**
     * Request only; isSecondDisplayBootBlack changes through updateSecondBootBlackScreen.
     */
    public void setSecondBootBlackScreen(boolean isSecondBlack) {
        if (isSecondDisplayBootBlack != isSecondBlack) {
            ToolkitDev.writeMcu(0x01, 0x00, isSecondBlack ? 0x94 : 0x95);
        }
    }

    /**
     * Records the second display boot black state, publishes code 191 and notifies local
     * listeners.
     */
    public void updateSecondBootBlackScreen(boolean isSecondBlack) {
        if (isSecondDisplayBootBlack != isSecondBlack) {
            isSecondDisplayBootBlack = isSecondBlack;
            HandlerMain.update(191, new int[]{isSecondDisplayBootBlack ? 1 : 0});
            onNotify(191, isSecondDisplayBootBlack);
        }
    }

    private String bootFirstApp = "";

    /**
     * Saved under key 1018 and published as code 190 on change; unlike setCustomApp there is no
     * install check.
     */
    public void setBootFirstApp(String app) {
        if (!Utils.equals(bootFirstApp, app)) {
            bootFirstApp = app;
            HandlerStore.armStore(1018, bootFirstApp);
            HandlerMain.update(190, new String[]{bootFirstApp});
        }
    }

    public String getBootFirstApp() {
        return bootFirstApp;
    }

    /**
     * Flag 0 resolves through the lamplet state: sLamplet 1 routes to night (2), otherwise day
     * (1). Flags 1 and 2 save key 1019 or 1020 and publish {flag, value}, but reach the MCU only
     * when their period is the current one; other flags are ignored.
     */
    public void setupSecondDisplayBrightness(int flag, int value) {
        if (flag == 0) {
            if (DataMain.sLamplet == 1) {
                setupSecondDisplayBrightness(2, value);
            } else {
                setupSecondDisplayBrightness(1, value);
            }
        } else if (flag == 1) {
            if (mSecondDisplayBrightnessDay != value) {
                mSecondDisplayBrightnessDay = value;
                HandlerMain.update(187, new int[]{flag, value});
                HandlerStore.armStore(1019, value);
                // Day brightness goes to the MCU only while sLamplet is 0, night only while it is
                // 1.
                if (DataMain.sLamplet == 0) {
                    setupSecondDisplayBrightness2Mcu(value);
                }
            }
        } else if (flag == 2) {
            if (mSecondDisplayBrightnessNight != value) {
                mSecondDisplayBrightnessNight = value;
                HandlerMain.update(187, new int[]{flag, value});
                HandlerStore.armStore(1020, value);
                if (DataMain.sLamplet == 1) {
                    setupSecondDisplayBrightness2Mcu(value);
                }
            }
        }
    }

    /**
     * Skipped when the value equals mSecondDisplayBrightness; that field changes only through
     * secondDisplayBrightness.
     */
    protected void setupSecondDisplayBrightness2Mcu(int value) {
        if (mSecondDisplayBrightness != value) {
            // 0x0b=11
            // 0x07=7
            ToolkitDev.writeMcu(11, 7, value);
        }
    }

    /**
     * Active media package as last reported; a change is logged, notified locally and published as
     * code 195.
     */
    private String activeMedia = "";

    public void setActiveMedia(String packn) {
        if (!Utils.equals(activeMedia, packn)) {
            Log.e("focus", " activeMedia: " + packn);
            activeMedia = packn;
            onNotify(195, activeMedia);
            HandlerMain.update(195, new String[] { activeMedia });
        }
    }

    public String getActiveMedia() {
        return activeMedia;
    }

    /**
     * Two-value video state for code 193, overwritten in place by command 193 and replayed as is
     * on register.
     */
    private final int[] mVideoState = new int[2];

    /**
     * -1 until first set, so the first setAmbientSwitchArm always sends to the MCU.
     */
    private int ambientSwitchArm = -1;

    /** IO and AUX status from MCU memory: chip.Chip writes each value notified here back to the MCU (data.DataSetter.setIoStatus notifies ioStatus). */
    public final NotifyEventParam ioStatus = new NotifyEventParam(), auxStatus = new NotifyEventParam();

    /**
     * Normalizes to 0 or 1. On change it records the value, sends one of two MCU commands and
     * publishes {0, value} locally and under code 196; the 0 index matches the kind command 196
     * checks.
     */
    public void setAmbientSwitchArm(int ambientSwitchArm) {
        int value = ambientSwitchArm == 1 ? 1 : 0;
        Log.e("Qin", "==>> Curr :" + this.ambientSwitchArm + " ==>>  ambientSwitchArm :" + ambientSwitchArm + " value :"+value);
        if (value != this.ambientSwitchArm) {
            this.ambientSwitchArm = value;
            ToolkitDev.writeMcu(0x01, 0, value == 1 ? 0xDE : 0xDD);
            int[] array = new int[] { 0 ,this.ambientSwitchArm};
            onNotify(196, array);
            HandlerMain.update(196, array);
        }
    }

    /**
     * Records a reported cast type, notifies locally and publishes code 197 on change.
     */
    public int mCastType = 0;
    public void updateCastType(int type) {
        if (mCastType != type) {
            mCastType = type;
            onNotify(197, mCastType);
            HandlerMain.update(197, new int[]{mCastType});
        }

    }

    /**
     * Starts at -1; a change notifies locally and publishes code 200, and register sends it as {0,
     * origin}.
     */
    private int mHandBrakeOrigin = -1;
    public void updateHandBrakeOrigin(int origin) {
        if (mHandBrakeOrigin != origin) {
            mHandBrakeOrigin = origin;
            onNotify(200, origin);
            HandlerMain.update(200, new int[]{origin});
        }
    }

    private int mPanelLightAlwaysOn = 0;

    /**
     * Records the reported panel light state, saves key 1021 and publishes code 202 on change.
     */
    public void updatePanelLightAlwaysOn(int state) {
        if (mPanelLightAlwaysOn != state) {
            mPanelLightAlwaysOn = state;
            HandlerStore.armStore(1021, mPanelLightAlwaysOn);
            onNotify(202, state);
            HandlerMain.update(202, new int[]{state});
        }
    }

    /**
     * Request only: 0 and 1 send their own MCU commands. 2 toggles by calling itself with the
     * opposite of the current state, so with state 1 it sends the 0 command. Other values, or a
     * value equal to the current state, do nothing.
     */
    private void setPanelLightAlwaysOn(int modeValue) {
       if(mPanelLightAlwaysOn != modeValue) {
           // 设置
           if(modeValue == 0){
               ToolkitDev.writeMcu(0x01, 0, 0x98);
           }else if(modeValue == 1){
               ToolkitDev.writeMcu(0x01, 0, 0x99);
           }else if(modeValue == 2){
               // 在两种状态之间切换
               setPanelLightAlwaysOn(mPanelLightAlwaysOn != 0 ? 0 : 1);
           }
       }
    }


}
