/*
 * Adapts the Ch7026Chip base to one platform family, choosing behaviour by platform code and
 * model. The constructor sets static feature flags, device paths and telephony handles once. The
 * overridden path and type getters adjust inherited values and then defer to the superclass.
 * start() hooks runnables and listeners onto shared event queues, timers and the app state map,
 * and stop() detaches them before calling the superclass, so the two calls must be paired on the
 * same instance. The USB listeners, the DVR package listener and the register-table listener react
 * to pushed events, and the USB listeners read dvrMode to decide how ports are switched.
 */
package chip;

import app.control2.Ch7026Chip;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.App;

import module.canbus.ModuleCanbusProxy;

import com.valdetra.jni.ToolsJni;

import util.JumpPage;
import util.ITopListener;
import java.util.concurrent.ConcurrentHashMap;
import util.INotify;
import util.Reflection;
import util.Utils;

import app.DataApp;
import app.ObjApp;

import util.log.FileUtils;

import module.video.V2860;
import module.video.V2850;
import module.video.DataVideo;
import module.video.VideoBase;

import qin.reflex.ReflexMethod;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import app.sound.EqChannels;
import module.sound.DataSound;

import store.HandlerStore;

import util.log.LogType;

/**
 * Platform tuner on top of Ch7026Chip. The constructor sets static feature flags by platform code
 * and model. start() adds runnables and listeners to shared queues and maps, and stop() takes them
 * off again.
 */
@SuppressLint("NewApi")
public class S7731 extends Ch7026Chip
{

    /**
     * Chooses how the USB listeners route ports. 1 saves the current index and restores it later,
     * 0 switches without restoring, and any other value leaves routing as it is.
     */
    public int dvrMode = 0;

    /**
     * Returns the inherited platform code that the constructor, the getters and start() compare
     * against strings such as 817 or 818.
     */
    public String getPlatformName()
    {
        return platform;
    }

    /**
     * The new mode is read by netUsbListener and dvr only on their next topChanged call, and an
     * index either listener has already saved is left in place.
     */
    public void setUsbActionMode(int mode)
    {
        if (dvrMode != mode)
        {
            dvrMode = mode;
        }
    }

    // 视频芯片寄存器模式数组A
    public final int[] portsModeA = new int[] { 0x40, 0x08, 0x00, 0x41, 0x01, 0xf8, 0x25, 0x08, 0x26, 0x00, 0x27, 0x03, 0x40,0x00 };
    // 视频芯片寄存器模式数组B
    public final int[] portsModeB = new int[] { 0x40, 0x08, 0x00, 0x42, 0x01, 0xf8, 0x25, 0x08, 0x26, 0x01, 0x27, 0x05, 0x40,0x00 };
    // 视频芯片寄存器模式数组C
    public final int[] portsModeC = new int[] { 0x40, 0x08, 0x00, 0x44, 0x25, 0x13, 0x26, 0x06, 0x27, 0x0c, 0x40,0x00 };

    /**
     * Maps the chip mode to a register table: 0/1 give A, 2/3 give B, and 6/7 give C. Only a
     * V2850VideoDriver that is not a Tp2860Decoder receives it. A value that is not an Integer
     * throws ClassCastException, which is swallowed like any other exception.
     */
    public final INotify chipModeListener = new INotify()
    {
        @Override
        public void onNotify(Object value)
        {
            // A null value returns before the cast, so it never reaches the catch block.
            if (value == null)
            {
                return;
            }
            try
            {
                // For example, value 7 selects portsModeC and value 0 selects portsModeA, but
                // either table is sent only when the driver check below passes.
                Integer integer = (Integer)value;
                // B is the default, so unlisted modes such as 4 or 5 still send a table.
                int[] ports = portsModeB;
                switch (integer)
                {
                    case 0:
                    case 1:
                    {
                        ports = portsModeA;
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        ports = portsModeB;
                        break;
                    }
                    case 6:
                    case 7:
                    {
                        ports = portsModeC;
                        break;
                    }
                    default:
                        break;
                }

                // The driver is read fresh on every notification, so a driver later placed in
                // DataVideo.sVideo is used; a null there fails both instanceof checks and nothing
                // is sent.
                VideoBase device = DataVideo.sVideo;
                // Tp2860 解码器不下发端口表
                if (!(device instanceof V2860) && (device instanceof V2850))
                {
                    V2850 driver = (V2850)device;
                    driver.flushParams(ports);
                }
            }
            catch (Exception ex)
            {
            }
        }
    };

    /**
     * Most of what this constructor writes is process-wide static state, so building a second
     * instance repeats the same writes and overwrites any values changed since.
     */
    public S7731()
    {
        // The TelephonyManager comes from the reflected static getDefault and is kept for the
        // reflective setPreferredNetworkType calls in checkNetworkType.
        telephonyManager = (TelephonyManager)new ReflexMethod("getDefault").setupClass(TelephonyManager.class).call();
        subscriptionManager = SubscriptionManager.from(App.getInstance());

        // Only model 64 runs with sleep disabled.
        sleepEnabled = !DataChip.isPlatform(64);
        // Both volume limits are static fields, and the set limit is kept 5 above the clear limit.
        DataSound.sVolDstMaxSetTemp = 105F;
        DataSound.sVolDstMaxClearTemp = 100F;
        DataMain.appType = 3;
        // Called once per instance with this action and package pair, whatever the platform code
        // or model.
        JumpPage.serviceByActionAndPkg("com.valdetra.flashEQ", "com.valdetra.eq");

        // Platform 818 never maps this package, so its state changes do not reroute USB there.
        if (!platform.equals("818"))
        {
            // Under this key, netUsbListener's topChanged calls switch USB according to dvrMode.
            DataApp.stateMap.put("net.easyconn", netUsbListener);
        }

        // The -1 default means the property is unset, and the call is skipped. Only a non-negative
        // port is applied.
        final int UsbSerilfd = SystemProperties.getInt("ro.lsec7731.UsbHdPort", -1);
        // For example, a property value of 3 calls setUsbIndex(0, 3).
        if (UsbSerilfd >= 0)
        {
            ToolsJni.setUsbIndex(0, UsbSerilfd);
        }
        // These flags are set once per process. start() reads the EqState.flagSlotH chosen here to
        // decide whether the amp task and debounce are scheduled.
        if (DataChip.isSpecialMcuModel())
        {
            // reversingDelay is a static on Chip, so 400 applies to every chip instance once this
            // constructor has run.
            Chip.reversingDelay = 400;
            // The amp is switched off before the flags below are set, whatever value
            // sAmpEnableType ends up with.
            setAmpOn(false);
            // Flags 197 to 199, 206 and 207 are set for every special MCU model, and start() adds
            // flag 208 only for model 48 or real platform 813CM.
            HandlerStore.setFlag(197);
            HandlerStore.setFlag(198);
            HandlerStore.setFlag(199);
            HandlerStore.setFlag(206);
            HandlerStore.setFlag(207);
            // The serial CAN bus setting follows the same memory test that getPlusginDevPath uses
            // to force ttyS2.
            ModuleCanbusProxy.getInstance().setSerialCanbus(DataChip.isCanIdMemoryWithinARM());
            DataMain.gpsEnabled = 1;
            DataMain.btEnabled = 1;
            DataSound.sBeepEnableType = 1;
            DataSound.sAmpEnableType = 1;
            // Real platform 809-1 keeps slot H off, so start() skips the amp tasks there.
            if (Utils.getPropForString("ro.fyt.realplatform", "").equals("809-1"))
            {
                // This overwrites the 1 assigned just above, so the order of these two writes
                // decides the result.
                DataSound.sAmpEnableType = 0;
            }
            DataMain.canEnabled = 1;
            DataMain.screenSaverEnabled = 1;
        }
    }

    /**
     * On 863 callers receive an empty string instead of the superclass value.
     */
    @Override
    public String getVideoIc()
    {// 获取生产码
        // 817 has a fixed code, 863 returns an empty string, and every other platform defers to
        // the superclass.
        if ("817".equals(platform))
        {
            return "6911";
        }
        else if ("863".equals(platform))
        {
            return "";
        }
        return super.getVideoIc();
    }

    /**
     * i2cBus passes through unchanged, and a videoI2cPath set anywhere else is replaced once this
     * method runs.
     */
    @Override
    public String getAudioDevPath(String i2cBus)
    {
        // Overwritten on every call before delegating, so the superclass always resolves with
        // /dev/i2c-1 as path 4.
        videoI2cPath = "/dev/i2c-1";
        return super.getAudioDevPath(i2cBus);
    }

    @Override
    public String getCanbusDevPath()
    {
        // The default applies only when the value is null or empty. A value that is already set is
        // kept.
        if (Utils.isEmptyStr(extraSerial))
        {// 判断 extraSerial 是否为空，如果为空，则设置默认值 "/dev/ttyS1"
            extraSerial = "/dev/ttyS1";
        }

        // The superclass runs after the default is written, so it sees /dev/ttyS1 when nothing was
        // configured.
        return super.getCanbusDevPath();
    }

    @Override
    public String getPlusginDevPath()
    {
        // MCU memory models are forced onto ttyS2 whatever is stored. Other models keep auxSerial
        // unchanged.
        if (DataChip.isCanIdMemoryWithinARM())
        {
            // The comparison only avoids a redundant write, and the field ends as /dev/ttyS2
            // either way.
            if (!"/dev/ttyS2".equals(auxSerial))
            {
                auxSerial = "/dev/ttyS2";
            }
        }
        return super.getPlusginDevPath();
    }

    @Override
    public int getPlatformType()
    {// 按平台代码返回平台类型值
        // For example, platform 818 with real platform 809-1 fails the first test and then the 817
        // test, so it keeps the superclass value.
        int type = super.getPlatformType();
        // && binds tighter than ||, so 816 always gets 69. 818, 815 and 855 get 69 only when the
        // real platform does not contain 809-1. 817 gets 43, and everything else keeps the
        // superclass value.
        if (platform.equals("816")
                || (platform.equals("818") || platform.equals("815") || platform.equals("855"))
                && !Utils.getPropForString("ro.fyt.realplatform", "").contains("809-1"))
        {
            type = 69;
        }
        else if (platform.equals("817"))
        {
            type = 43;
        }
        return type;
    }

    /**
     * Reports not ready in every case, whether or not start() has run.
     */
    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public void start()
    {
        // The superclass starts first, and stop() mirrors this by calling super.stop() last.
        super.start();
        // Registered on both queues, so stop() must remove it from both.
        EventMain.primaryQueue.addNotify(cpuFreqRunnable, 0);
        EventMain.secondaryQueue.addNotify(cpuFreqRunnable, 1);

        // chipModeListener receives video format values, and fmSwitchRunnable runs on sleep and
        // wakeup events.
        EventMain.NE_VIDEO_FORMAT.addNotify(chipModeListener);
        EventMain.NE_SLEEP_WAKEUP.addNotify(fmSwitchRunnable, 1);

        // 818 and 815 skip the fixed DVR package list. dvrPkgListener still maps whatever package
        // it reports on every platform.
        if (!platform.equals("818") && !platform.equals("815"))
        {
            // Every key maps to the same dvr listener, so a state change in any of these packages
            // switches USB through dvrMode; putting a key that is already present only replaces
            // its value.
            ConcurrentHashMap<String, ITopListener> map2 = DataApp.stateMap;
            map2.put("com.fvision.camera", dvr);
            map2.put("com.fvsm.camera", dvr);
            map2.put("com.fvision.cameradouble", dvr);
            map2.put("com.gp.dvr", dvr);
            map2.put("com.sicadroid.ucam_car", dvr);
            map2.put("com.sampledev.android.apps.xcdvr1", dvr);
            map2.put("com.synmoon.carkit", dvr);
            map2.put("com.ankai.cardvr", dvr);
            map2.put("com.gp.dvr", dvr);
            map2.put("com.fh.dvr", dvr);
        }

        ModuleMain.getInstance().thirdDvrOnChanged.addNotify(dvrPkgListener);
        // The model test here uses transformPlatformId, not the isPlatform check the constructor
        // applies to model 64.
        if (DataChip.isSpecialMcuModel())
        {
            // Model 48 and real platform 813CM both set flag 208 and the GPIO timer. Only model 48
            // sets GPIO 8 as an input. The amp task needs flagSlotH == 1 from the constructor.
            if (DataChip.transformPlatformId() == 48)
            {
                // Flag 208 joins the constructor's flags only on this path and on the 813CM path.
                HandlerStore.setFlag(208);
                ToolsJni.setInputForGpio(8, 1);
                EqChannels.timerJ.addNotify(gpioSetRunnable, 1);
                if (DataSound.sAmpEnableType == 1)
                {
                    EventMain.NE_MCU_ON.addNotify(ampIoSync, 0);
                    EventMain.NE_SLEEP_WAKEUP.addNotify(ampIoSync, 1);
                    // debounceRunnable runs once, 100 ms after start, on extraHandler, while
                    // ampIoSync stays hooked to MCU-on and sleep and wakeup events.
                    extraHandler.postDelayed(debounceRunnable, 100);
                }
            }
            else if (Utils.getPropForString("ro.fyt.realplatform", "").equalsIgnoreCase("813CM"))
            {
                HandlerStore.setFlag(208);
                EqChannels.timerJ.addNotify(gpioSetRunnable, 1);
                if (DataSound.sAmpEnableType == 1)
                {
                    EventMain.NE_MCU_ON.addNotify(ampIoSync, 0);
                    EventMain.NE_SLEEP_WAKEUP.addNotify(ampIoSync, 1);
                    extraHandler.postDelayed(debounceRunnable, 100);
                }
            }
            // Scheduled on every special MCU model, outside both branches.
            EventMain.NE_MCU_ON.addNotify(mcuMemorySync, 1);
        }
    }

    @Override
    public void stop()
    {
        EventMain.primaryQueue.removeNotify(cpuFreqRunnable);
        EventMain.secondaryQueue.removeNotify(cpuFreqRunnable);
        EventMain.NE_VIDEO_FORMAT.removeNotify(chipModeListener);
        EventMain.NE_SLEEP_WAKEUP.removeNotify(fmSwitchRunnable);

        // These removals run on every platform, including 818 and 815 where start() added none;
        // ConcurrentHashMap.remove returns null for an absent key.
        ConcurrentHashMap<String, ITopListener> map = DataApp.stateMap; // 获取应用状态映射表
        map.remove("com.fvision.camera"); // 从映射表中移除 "com.fvision.camera" 对应的项
        map.remove("com.gp.dvr"); // 从映射表中移除 "com.gp.dvr" 对应的项
        map.remove("com.sicadroid.ucam_car"); // 从映射表中移除 "com.sicadroid.ucam_car" 对应的项
        map.remove("com.sampledev.android.apps.xcdvr1"); // 从映射表中移除 "com.sampledev.android.apps.xcdvr1" 对应的项
        map.remove("com.ankai.cardvr"); // 从映射表中移除 "com.ankai.cardvr" 对应的项
        // Once detached, the listener maps no further packages, and the package it mapped last
        // stays in stateMap unless its key is one removed above.
        ModuleMain.getInstance().thirdDvrOnChanged.removeNotify(dvrPkgListener);
        EqChannels.timerJ.removeNotify(gpioSetRunnable);
        EventMain.NE_MCU_ON.removeNotify(mcuMemorySync);

        // The amp task is removed for the same two cases in which start() may add it.
        if (DataChip.transformPlatformId() == 48)
        {
            // Only the model-48 path calls quitExtraThread.
            quitExtraThread();
            EventMain.NE_MCU_ON.removeNotify(ampIoSync);
            EventMain.NE_SLEEP_WAKEUP.removeNotify(ampIoSync);
        }
        else if (Utils.getPropForString("ro.fyt.realplatform", "").equalsIgnoreCase("813CM"))
        {
            EventMain.NE_MCU_ON.removeNotify(ampIoSync);
            EventMain.NE_SLEEP_WAKEUP.removeNotify(ampIoSync);
        }

        // The superclass stops last, after this class has detached its own hooks.
        super.stop();
    }

    @Override
    public void onStateChanged(int state)
    {// 监听状态改变
        // State 1 turns location off. Other states leave location untouched here.
        if (state == 1)
        {// 状态为 1 时关闭定位，并打印日志
            // Inside this branch state != 1 is always false, so false is passed.
            setLocationEnabled(state != 1);
            Log.e("wake", "==============================>>>> 0002     locationEnable false");
        }

        // A pending network check is cancelled on every state change before the superclass sees
        // it, so no stale check stays queued.
        if (extraHandler != null)
        {// 判断 extraHandler 是否为空，如果不为空，则移除网络类型检查任务
            extraHandler.removeCallbacks(networkTypeRunnable);
        }
        super.onStateChanged(state);
        // After state 1 the superclass has run, but no new network check is scheduled.
        if (state == 1)
        {// 状态为 1 时直接返回
            return;
        }
        if (DataMain.networkCheckEnabled == 1 && extraHandler != null)
        {// 如果 networkCheckEnabled 为 1 并且 extraHandler 不为空，则延迟3000毫秒后执行网络类型检查任务
            // For example, a change to state 2 with networkCheckEnabled at 1 runs checkNetworkType
            // 3000 ms later, and another change inside that window cancels it and starts a new
            // 3000 ms wait.
            extraHandler.postDelayed(networkTypeRunnable, 3000);
        }
    }

    /**
     * Reads the default subscription id through reflection, and a null result ends the method. It
     * requests network type 1 for that subscription. On success it requests type 2 after 5000 ms.
     * Cast failures are caught and printed.
     */
    public void checkNetworkType()
    {

        Object defaultSubId = Reflection.invokeObj(SubscriptionManager.class.getName(), null, "getDefaultSubscriptionId", new Class[0]);

        Log.e("wake", "000 ---- >  checkNetworkType getSubid: " + defaultSubId);
        if (defaultSubId == null)
        {
            return;
        }

        try
        {

            // A subscription id that is not an Integer, or a reflection result that is null or not
            // a Boolean, throws at the cast or during unboxing and ends in the catch below.
            final int subid = ((Integer)defaultSubId).intValue();
            // lostNetworkTime holds 1, the first type passed to setPreferredNetworkType.
            final  int lostNetworkTime = 1;
            boolean result = ((Boolean)Reflection.invokeObj(TelephonyManager.class.getName(),
                    telephonyManager, "setPreferredNetworkType",
                    new Class[] { int.class, int.class }, subid, lostNetworkTime));
            Log.e("wake", String.format("001 ---- >  Subid: %d NetworkType to type: %d, result: ", subid,
                    lostNetworkTime) + result);
            if (result)
            {
                // The follow-up is posted on imageH, not on extraHandler, so the removeCallbacks
                // call in onStateChanged does not cancel it.
                imageH.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // sSleepWakeup is read when the delayed task runs, not when it is posted, so
                        // type 2 is requested only if sSleepWakeup is 1 at that moment.
                        int switchMode = DataMain.sSleepWakeup;
                        if (switchMode != 1)
                        {
                            return;
                        }
                        // The second request reuses the subid captured by the outer call and
                        // passes type 2.
                        boolean result = ((Boolean)Reflection.invokeObj(TelephonyManager.class.getName(),
                                telephonyManager, "setPreferredNetworkType",
                                new Class[] { int.class, int.class }, subid, 2));
                        Log.e("wake", String.format("002 ---- >  Subid: %d NetworkType to type: %d, result: ", subid,
                                lostNetworkTime) + result);

                    }
                }, 5000);
            }

        }
        catch (Exception ex)
        {
            // Nothing is retried from here, and only a later state change schedules another check.
            ex.printStackTrace();
        }
    }

    public TelephonyManager telephonyManager; // 电话服务管理器
    public SubscriptionManager subscriptionManager; // 订阅管理器

    /**
     * In mode 1, true saves the index before switching and false restores it. A false with nothing
     * saved does nothing, so repeated falses are harmless. In mode 0, only true switches, and
     * nothing is ever restored.
     */
    public final ITopListener netUsbListener = new ITopListener()
    {
        // Each listener has its own savedUsbIndex, so the index saved here is separate from the
        // one saved in dvr.
        public Integer savedUsbIndex = null;

        @Override
        public void topChanged(boolean flag)
        {
            switch (dvrMode)
            {
                case 1:
                {
                    if (flag)
                    {
                        // For example, with index 3 current, true saves 3 and calls setUsbIndex(2,
                        // 0), and the next false calls setUsbIndex(0, 3) and clears the saved
                        // value.
                        savedUsbIndex = ToolsJni.getUsbIndex();
                        ToolsJni.setUsbIndex(2, 0);
                    }
                    else if (savedUsbIndex != null)
                    {
                        ToolsJni.setUsbIndex(0, savedUsbIndex);
                        savedUsbIndex = null;
                    }
                    break;
                }
                case 0:
                {
                    if (flag)
                    {
                        ToolsJni.setUsbIndex(2, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * In mode 1, slot 0 moves to DVRHdPort (default 0) and the index is mirrored into HandlerMain
     * value 162. False restores both from the saved index. Mode 0 makes the same call for true and
     * for false.
     */
    public final ITopListener dvr = new ITopListener()
    {
        public Integer savedUsbIndex = null;

        @Override
        public void topChanged(boolean flag)
        {
            switch (dvrMode)
            {
                case 1:
                {
                    if (flag)
                    {
                        savedUsbIndex = ToolsJni.getUsbIndex();
                        // The persist property is read on every true event, so a changed value
                        // applies from the next switch on.
                        int hdUsbIndex = SystemProperties.getInt("persist.lsec7731.DVRHdPort", 0);
                        ToolsJni.setUsbIndex(0, hdUsbIndex);
                        // HandlerMain value 162 receives the same index given to setUsbIndex, so
                        // the two stay in step.
                        HandlerMain.update(162,hdUsbIndex);
                    }
                    else if (savedUsbIndex != null)
                    {
                        ToolsJni.setUsbIndex(0, savedUsbIndex);
                        HandlerMain.update(162,savedUsbIndex);
                        savedUsbIndex = null;
                    }
                    break;
                }
                case 0:
                {
                    ToolsJni.setUsbIndex(1, 0);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Acts only when the mode changes. The first run always differs from -1. Only mode 0 sends
     * handleFm=0, and other modes are just recorded.
     */
    public final Runnable fmSwitchRunnable = new Runnable()
    {
        public int lastFmMode = -1;

        @Override
        public void run()
        {
            // The mode is read from DataMain when the task runs.
            int fmMode = DataMain.sSleepWakeup;
            if (lastFmMode == fmMode)
            {
                return;
            }
            lastFmMode = fmMode;
            if (fmMode == 0)
            {// 判断当前FM模式是否为 0，如果是，则执行以下操作
                new ReflexMethod("setParameter").target(ObjApp.getAudioManager())
                        .setupClass(AudioManager.class).params("handleFm", "0").call();
            }
        }
    };


    /**
     * Ignores null, non-String, empty and unchanged packages. The previous package is unmapped
     * before the new one is mapped, so this listener keeps at most one entry. If that package was
     * also in start()'s fixed list, its entry goes too.
     */
    public final INotify dvrPkgListener = new INotify()
    {
        // Starts empty, so the first package is mapped without removing anything.
        public String currentPkg = "";

        @Override
        public void onNotify(Object data)
        {
            if (data == null)
            {
                return;
            }
            if (!(data instanceof String))
            {
                return;
            }
            String newPkg = (String)data;
            if (newPkg.isEmpty())
            {
                return;
            }
            if (newPkg.equals(currentPkg))
            {
                return;
            }
            if (currentPkg != null && !currentPkg.isEmpty())
            {
                // For example, a report of package A followed by package B removes A's entry and
                // maps B to dvr, while a repeat of B returns early.
                DataApp.stateMap.remove(currentPkg);
            }
            currentPkg = newPkg;
            ObjApp.getMsgView().log(LogType.DVR, "================>>> change dvrPkg:" + currentPkg);
            DataApp.stateMap.put(currentPkg, dvr);
        }
    };

    /**
     * One shared instance lets onStateChanged post and cancel the same task by identity.
     */
    public final Runnable networkTypeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            checkNetworkType();
        }
    };

    /**
     * Only cpufreq policy0 is written; other policies keep their limits.
     */
    public final String minFreqPath = "/sys/devices/system/cpu/cpufreq/policy0/scaling_min_freq";
    public final String maxFreqPath = "/sys/devices/system/cpu/cpufreq/policy0/scaling_max_freq";
    public final String governorPath = "/sys/devices/system/cpu/cpufreq/policy0/scaling_governor";

    /**
     * synchronized because the same instance runs from two queues. With perfMode and throttleFlag
     * both 0, the range is 768000–1300000 kHz; otherwise it is pinned at 1100000. Writing min
     * before max keeps min ≤ max in both directions, e.g. 1100000 ≤ 1300000 before max drops.
     */
    public final Runnable cpuFreqRunnable = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // For example, perfMode 1 with throttleFlag 0 takes the else branch and pins both
            // limits at 1100000.
            if (DataMain.perfMode == 0 && DataMain.throttleFlag == 0)
            {
                if (DataMain.perfMode == 0 && DataMain.throttleFlag == 0)
                {
                    FileUtils.writeValueToFile(minFreqPath, "768000");
                    FileUtils.writeValueToFile(maxFreqPath, "1300000");
                }
            }
            else
            {
                FileUtils.writeValueToFile(minFreqPath, "1100000");
                FileUtils.writeValueToFile(maxFreqPath, "1100000");
            }
        }
    };
}
