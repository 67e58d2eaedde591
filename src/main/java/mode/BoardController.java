/*
 * Holds the per-customer board logic. `create()` picks a subclass by mode id, and that subclass
 * then handles chip, canbus, MCU, audio, image and fan events for the unit. The constructor builds
 * the shared Runnables and loads the fan limits from a per-mode `PrefsWorker` and the optional
 * `FAN_CFG` property. `register2()` puts those Runnables on `ChannelTable` queues, and
 * `unregisterListeners()` removes them again. `onChipChanged()` is the main entry: it stores the
 * chip code, prepares Bluetooth and runs one ready hook, and most hooks reach `loadConfig()`,
 * which selects the DVD, audio, image and Bluetooth modules. On a canbus id change, `run()` first
 * handles the serial tasks staged by the previous `dispatchKeyCode2()`, then reverts the old id
 * and applies the new one.
 */
package mode;

import android.app.UiModeManager;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.App;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ChannelRegistry;

import app.control.FeatureFlags;
import app.control.ServiceKeeper;

import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.control2.SystemTuner;

import app.core.AppConfig;
import app.core.KeepAlive;
import app.core.SystemController;
import app.core.SystemServices;

import app.input.ClickDetector;
import app.input.InputRouter;
import app.input.KeyDispatcher2;
import app.input.ModeSwitcher;

import app.audio.AudioFocusManager;

import app.bluetooth.BtController;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;

import app.cache.store.BaseTables;
import app.cache.store.BootConfig;

import app.carlink.CarlinkManager;

import app.dvd.DvdControl;
import app.dvd.DvdState;

import app.fileio.FileUtils2;

import gesture.GestureManager;

import app.lorbetec.DeviceHolder;
import app.lorbetec.DeviceSwitcher;
import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;

import app.radio2.RadioCommands;
import app.radio2.TimeState;

import app.settings.AppSwitchController;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;

import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.sound.SoundController;
import app.sound.SoundManager;

import app.util.AppLauncher;
import app.util.BooleanListener;
import app.util.BrightnessController;
import app.util.ByteArrayListener;
import app.util.HandlerTask;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.PrefsWorker;
import app.util.ReflectUtil;
import app.util.RemovableHandler;
import app.util.SystemUtil;
import app.util.TaskCallback;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;

import imagedevice.DeviceManager;
import imagedevice.ImageDeviceState;

import module.bluetooth.CmdBtSG9832;
import module.sound.AudioDevice;
import module.sound.Ak7602Device;
import module.sound.C2313;
import module.sound.C32107;
import module.sound.C32107S;
import module.sound.C7604;
import module.sound.C7738;
import module.sound.C7738NOR7870;
import module.sound.C7738NOR7870TDM;
import module.sound.C7739;
import module.sound.C8288;

import protocol.AppState;
import protocol.BluetoothMessageParser;
import protocol.QueuedTask;
import protocol.SerialDeviceSetup;
import protocol.TaskLookup;

import plugins.BusKtv;

import reflect.ReflectMethod;

import serial.SerialLink;

import com.valdetra.jni.ToolsJni;

import chip.Chip;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.Configure;

public class BoardController extends ModuleRemote.Stub
        implements Runnable, DeviceManager.ImageDeviceListener {
    /**
     * Properties file that `loadConfig()` reads on every call; the path is fixed once, when the
     * class loads, from the data path.
     */
    public static final String customerConfigPath = SystemServices.getDataPath() + "/app/customer_config.properties";
    /**
     * Maps a mode id to the subclass that `create()` builds. Ids 101, 106, 109, 117 and 120 have
     * no entry, and neither do ids above 141 or below 0; all of them fall back to `NormalMode`.
     */
    public static SparseArray<Class<? extends BoardController>> componentClasses;

    /**
     * Existing serial task for the canbus tty, found by `dispatchKeyCode2()`; the next `run()`
     * starts it once and clears the field.
     */
    public QueuedTask readerA = null;
    /**
     * New `QueuedTask` made by `dispatchKeyCode2()` for the canbus module; the next `run()`
     * cancels it and clears the field.
     */
    public QueuedTask readerB = null;
    /**
     * Last value given to `switchAudioToIis()`, kept so an unchanged request skips the
     * `AudioManager` reflection call.
     */
    public boolean audioSwitchedToIis = false;

    /**
     * Instance field initializers run before this body, including those written below the
     * constructor, so `fanTemperatures` is still null and `isAutoFanCtrl` true here unless
     * `initHook()` changes them.
     */
    public BoardController() {
        // Made first so `register2()` can queue it; it keeps this controller to reach
        // `isFanEnable` and `onRunningChanged()`.
        this.mcuStateTask = new McuStateTask(this);
        // One listener serves two package keys in `AppConfig.pendingStateMap`; a true flag from
        // either key force-stops both packages.
        this.weatherPkgListener = new BooleanListener() {
            @Override
            public void setFlag(boolean param1Boolean) {
                if (param1Boolean) {
                    SystemController.forceStopApp("com.dofun.dofunweather.main");
                    SystemController.forceStopApp("com.dofun.variety");
                }
            }
        };
        // Sends canbus command 1049 with `{11, 64}` when `dayNightMode` is 1 and `{11, 0}`
        // otherwise, except for the five excluded canbus ids tested below.
        this.brightnessTask = new Runnable() {
            @Override
            public void run() {
                int source = CanBusState.lastSource;
                // Low 16 bits of the canbus id. For example, source 458864 (0x70070) gives `carId`
                // 112 and sends nothing. Three ids are excluded by this low half and two by the
                // full value.
                int carId = 0xffff & source;
                if (carId != 112 && carId != 298 && carId != 448 && source != 2949575 && source != 5702087)
                    if (DataState.dayNightMode == 1) {
                        CanbusFactory.sendCanbusCommand(1049, new int[]{11, 64}, null, null);
                    } else {
                        CanbusFactory.sendCanbusCommand(1049, new int[]{11, 0}, null, null);
                    }
            }
        };
        // Writes "0" to `persist.fyt.right.check` only while ACC is on and the chip code is 11 or
        // 12; `register2()` puts it on `persistQueue`.
        this.persistRightTask = new Runnable() {
            @Override
            public void run() {
                if (DataState.accOn == 1 && (ModelConfig.getChipCode() == 11 || ModelConfig.getChipCode() == 12))
                    SystemProperties.set("persist.fyt.right.check", "0");
            }
        };
        this.nightModeTask = new Runnable() {
            @Override
            public void run() {
                // The user setting overrides the ambient state: `getNightMode()` 2 forces night
                // (1), 1 forces day (0), and any other value keeps `DataState.dayNightMode`.
                int m = DataState.dayNightMode;
                int nightMode = MainController.getInstance().getNightMode();
                if (nightMode == 2) {
                    m = 1;
                } else if (nightMode == 1) {
                    m = 0;
                }
                // `m` is reassigned above, so a final copy is needed for the anonymous Runnable to
                // capture it.
                final int modeValue = m;
                // The navigation check runs 600 ms later on the worker thread, and only on models
                // that are not high models.
                if (!ModelConfig.isHighModel())
                    HandlerTask.postOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            SystemController.scheduleNaviCheck(modeValue);
                        }
                    }, 600L);
                // The system UI mode is synced only in automatic mode (`nightMode` 0), and there
                // it follows `DataState.dayNightMode` directly rather than `m`.
                if (App.getInstance().isFeatureEnabled() && nightMode == 0) {
                    UiModeManager uiModeManager = (UiModeManager) App.getInstance().getSystemService(Context.UI_MODE_SERVICE);
                    // Above API 29, `setNightModeActivated` is called by reflection through
                    // `ReflectMethod`. From API 22 to 29, `setNightMode` gets `MODE_NIGHT_YES` (2)
                    // for night or `MODE_NIGHT_NO` (1) for day. Below 22 nothing is called.
                    if (Build.VERSION.SDK_INT > 29) {
                        new ReflectMethod("setNightModeActivated")
                                .withTarget(uiModeManager)
                                .withParams(Boolean.valueOf((DataState.dayNightMode == 1))).invoke();
                    } else if (Build.VERSION.SDK_INT >= 22) {
                        uiModeManager.setNightMode(DataState.dayNightMode == 1 ? 2 : 1);
                    }
                }
            }
        };
        // Fan controller poll; `loadFanController()` posts it through `ModeUtils.postTask`, and it
        // samples the temperature on every second call.
        this.fanTask = new Runnable() {
            public int counter = 0;

            @Override
            public void run() {
                int tmpModelId = ModelConfig.getModelId();
                if (ModelConfig.getModelId() != tmpModelId) {
                    ModeUtils.removeTask(this);
                    return;
                }
                // `counter` goes 1, 2, then back to 0, so only every second run reads the
                // temperature and decides on the fan.
                ++this.counter;
                if (this.counter >= 2) {
                    this.counter = 0;
                    // The Chip's `getBrightnessLevel()` value is taken as the temperature reading
                    // and reported to `MainControl`; without a Chip the reading is 0.
                    int temp = (ModelConfig.moduleImpl instanceof Chip) ? ((Chip) ModelConfig.moduleImpl).getBrightnessLevel() : 0;
                    MainControl.setChipTemp(temp);
                    Log.e("AA", "===========>>>  isAutoFanCtrl : " + BoardController.this.isAutoFanCtrl + " temp : " + temp);
                    // The fan uses hysteresis between `fanTemperatures[0]` and `[1]`. With the
                    // `{85, 90}` default it turns on at 90 or above, turns off below 85, and keeps
                    // its state from 85 to 89. A true `shouldFanAuto()` forces it on at any
                    // temperature. Nothing happens while auto control is off or the MCU is off.
                    if (BoardController.this.isAutoFanCtrl && DataState.mcuOn == 1) {
                        boolean auto = BoardController.this.shouldFanAuto();
                        if (auto || temp >= BoardController.this.fanTemperatures[1]) {
                            BoardController.this.setFanEnable(true);
                        } else if (!auto && temp < BoardController.this.fanTemperatures[0]) {
                            BoardController.this.setFanEnable(false);
                        }
                    }
                }
            }
        };
        // Subclass hook, run before the store is opened and before the fan limits are computed, so
        // it can preset `fanTemperatures`.
        initHook();
        // One store per mode id, so fan settings and custom EQ tables are kept apart for each
        // mode.
        this.customerStore = new PrefsWorker("customer_" + ModeState.modeId);
        // Key 1015 holds the saved `{low, high}` thresholds; only an array of exactly two counts
        // as stored.
        int[] storedTemperatures = this.customerStore.getIntArray(1015);
        boolean hasStored = storedTemperatures != null && storedTemperatures.length == 2;
        int[] fanTemperatures = this.fanTemperatures;
        // When nothing set `fanTemperatures`, the Chip's `getVideoChannels()` array is taken as
        // the candidate threshold pair.
        if (fanTemperatures == null) {
            if (ModelConfig.moduleImpl instanceof Chip)
                fanTemperatures = ((Chip) ModelConfig.moduleImpl).getVideoChannels();
        }
        // A correctly stored pair wins. Without one, a non-null candidate is used, and otherwise
        // the stored value is taken as read, which may be null.
        this.fanTemperatures = !hasStored && fanTemperatures != null ? fanTemperatures : storedTemperatures;
        // Without either source, chip.Chip's constant pair {85, 90} applies, as in CustomerBase.
        if (this.fanTemperatures == null)
            this.fanTemperatures = new int[]{85, 90};
        AppConfig.pendingStateMap.put("com.dofun.dofunweather.main", this.weatherPkgListener);
        AppConfig.pendingStateMap.put("com.dofun.variety", this.weatherPkgListener);
        // Layout of `fanConfig`: `[0]` auto default (1 = auto), `[1]` fan-enable default, `[2]`
        // low threshold, `[3]` high threshold. `loadFanController()` uses `[0]` and `[1]` as
        // defaults for keys 1014 and 1016.
        this.fanConfig = new int[]{this.fanDefaultA, this.fanDefaultB, this.fanTemperatures[0], this.fanTemperatures[1]};
        // `FAN_CFG` is only consulted when no threshold pair was stored, so a saved user setting
        // is never replaced by the property.
        if (!hasStored) {
            String key = Configure.Property.FAN_CFG.getString("");
            if (key != null && !key.isEmpty()) {
                int[] fanCfg = SystemUtil.parseIntArray(key);
                Log.e("AA", "===========>>> CustomerBase fan config : " + key + " values : " + Arrays.toString(fanCfg) + " sCustomerId: " + ModeState.modeId);
                if (fanCfg != null) {
                    // Parsed values are overlaid by position. Negative entries keep the default,
                    // and a shorter array stops early. For example, a parsed `{-1, 0, 70, 80}`
                    // keeps `fanConfig[0]`, sets the enable default to 0 and the thresholds to 70
                    // and 80.
                    for (int j = 0; j < this.fanConfig.length; j++) {
                        if (j >= fanCfg.length)
                            break;
                        if (fanCfg[j] >= 0)
                            this.fanConfig[j] = fanCfg[j];
                    }
                    // Applies the overlay at once; `setAutoFan()` and `setFanRange()` write to the
                    // store only when the value differs from the current one.
                    setAutoFan((this.fanConfig[0] == 1));
                    setFanRange(this.fanConfig[2], this.fanConfig[3]);
                }
            }
        }
        // With `persist.fyt.ui.txz` true, a single press of key code 3 sends `MainControl` command
        // 133 with argument 3 and is reported as handled (true); combos return false.
        boolean isTxz = SystemUtil.getBooleanProperty("persist.fyt.ui.txz", false);
        Log.e("TXZ", "========>>> isTxz: " + isTxz);
        if (isTxz)
            KeyDispatcher2.getInstance().registerMultiHandler(3, new ClickDetector() {
                @Override
                public boolean handleSingle(int param1Int) {
                    Log.e("TXZ", "========>>>Home keyCode : " + param1Int);
                    MainControl.sendCommand(133, 3);
                    return true;
                }

                @Override
                public boolean handleCombo(int param1Int1, int param1Int2) {
                    return false;
                }
            });
    }

    /**
     * When `configLoaded` is true and the map is non-null, `loadConfig()` reads the module types
     * from the keys "dvd", "audio_ic", "image_ic" and "bluetooth_type" instead of from the
     * properties file.
     */
    public static boolean configLoaded = false;
    public static HashMap<String, String> customerConfigMap;
    /**
     * Holds the 36 table entries that `dispatchKeyCode2()` saves before writing a fixed table, so
     * `dispatchKeyCode()` can copy them back. Both copies start at index 1 of the target table, so
     * index 0 is never touched.
     */
    public final int[] channelRouteBuffer = new int[36];
    /**
     * Chip code stored by `onChipChanged()`. `getGpioPin()` and `applyAudioChannels()` read it, so
     * before that call they see 0.
     */
    public int chipType = 0;
    public boolean unusedFlag = false;
    /**
     * `KEEP_SERVICES` value from `loadConfig()`, either inline JSON or the text of a ".json" file;
     * `onBootReady()` hands it to `loadServices()`.
     */
    public String keepServices = "";
    /**
     * `DISABLE_PACKAGES` value from `loadConfig()`, a JSON array of package names used by
     * `startJsonServices()` in `onBootReady()`.
     */
    public String disablePackages = "";
    /**
     * `{low, high}` fan hysteresis limits in the Chip's temperature units, saved under key 1015.
     */
    public int[] fanTemperatures = null;
    /**
     * Whether `fanTask` controls the fan; saved under key 1014.
     */
    public boolean isAutoFanCtrl = true;
    /**
     * Cached fan state. It is saved under key 1016 by `setFanEnable()`, but `McuStateTask` clears
     * it without saving when the MCU stops running.
     */
    public boolean isFanEnable = false;
    /**
     * Default for `fanConfig[0]`, the auto-control flag.
     */
    public int fanDefaultA = 1;
    /**
     * Default for `fanConfig[1]`, the fan-enable flag.
     */
    public int fanDefaultB = 1;
    public PrefsWorker customerStore;
    public final Runnable mcuStateTask;
    public BooleanListener weatherPkgListener;
    public Runnable brightnessTask;
    public Runnable persistRightTask;
    public Runnable nightModeTask;
    public Runnable fanTask;
    /**
     * Four fan defaults built in the constructor; see its layout note there.
     */
    public final int[] fanConfig;

    static {
        // Ids 0 and 1 both map to `NormalMode`, the same class `create()` uses for ids not listed
        // here.
        componentClasses = new SparseArray<>();
        componentClasses.put(0, NormalMode.class);
        componentClasses.put(1, NormalMode.class);
        componentClasses.put(2, NorSetup.class);
        componentClasses.put(3, HsSetup.class);
        componentClasses.put(4, YgSetup.class);
        componentClasses.put(5, SoundPresetSourceMode.class);
        componentClasses.put(6, GpsSoundPage.class);
        componentClasses.put(7, SoundEffectPage.class);
        componentClasses.put(8, KydMode.class);
        componentClasses.put(9, PcbaMode.class);
        componentClasses.put(10, LedMode.class);
        componentClasses.put(11, ZhxMode.class);
        componentClasses.put(12, AudioRouteProfileD.class);
        componentClasses.put(13, AudioRouteProfileI.class);
        componentClasses.put(14, AudioRouteProfileN.class);
        componentClasses.put(15, KeqProfile.class);
        componentClasses.put(16, CmlSoundProfile.class);
        componentClasses.put(17, SpectrumHost.class);
        componentClasses.put(18, SpectrumHostAlt.class);
        componentClasses.put(19, SourceSwitchHost.class);
        componentClasses.put(20, EqTaskHost.class);
        componentClasses.put(21, ControlReceiverHost.class);
        componentClasses.put(22, EqTaskHostB.class);
        componentClasses.put(23, HySource.class);
        componentClasses.put(24, RubSource.class);
        componentClasses.put(25, SerialMode.class);
        componentClasses.put(26, BejMode.class);
        componentClasses.put(27, SoundLevelMode.class);
        componentClasses.put(28, OwaSetup.class);
        componentClasses.put(29, KnsSetup.class);
        componentClasses.put(30, FxtSetup.class);
        componentClasses.put(31, AuxChannelSourceMode.class);
        componentClasses.put(32, DvdChannelSourceMode.class);
        componentClasses.put(33, ChannelPresetPage.class);
        componentClasses.put(34, FanTempPage.class);
        componentClasses.put(35, WkMode.class);
        componentClasses.put(36, ChsMode.class);
        componentClasses.put(37, JlhMode.class);
        componentClasses.put(38, AbMode.class);
        componentClasses.put(39, AudioRouteProfileE.class);
        componentClasses.put(40, AudioRouteProfileJ.class);
        componentClasses.put(41, MainVolumeController.class);
        componentClasses.put(42, SpProfile.class);
        componentClasses.put(43, JySoundProfile.class);
        componentClasses.put(44, PlainCarHost.class);
        componentClasses.put(45, PlainCarHostB.class);
        componentClasses.put(46, PlainCarHostC.class);
        componentClasses.put(47, SimpleChipHost.class);
        componentClasses.put(48, SimpleChipHostB.class);
        componentClasses.put(49, SmsSource.class);
        componentClasses.put(50, ZrcnSource.class);
        componentClasses.put(51, HyiSource.class);
        componentClasses.put(52, LmMode.class);
        componentClasses.put(53, SpeedAlertMode.class);
        componentClasses.put(54, YicSetup.class);
        componentClasses.put(55, LyuSetup.class);
        componentClasses.put(56, DmSetup.class);
        componentClasses.put(57, SpectrogramSourceMode.class);
        componentClasses.put(58, CtSourceMode.class);
        componentClasses.put(59, SerialLinkPage.class);
        componentClasses.put(60, ModeTuningPage.class);
        componentClasses.put(61, XyMode.class);
        componentClasses.put(62, XhcnMode.class);
        componentClasses.put(63, DzsjMode.class);
        componentClasses.put(64, AudioRouteProfileA.class);
        componentClasses.put(65, AudioRouteProfileF.class);
        componentClasses.put(66, AudioRouteProfileK.class);
        componentClasses.put(67, NormalProfile.class);
        componentClasses.put(68, LucProfile.class);
        componentClasses.put(69, AckSoundProfile.class);
        componentClasses.put(70, SerialCarHostA.class);
        componentClasses.put(71, SerialCarHostC.class);
        componentClasses.put(72, SerialLinkModeB.class);
        componentClasses.put(73, SerialLinkModeC.class);
        componentClasses.put(74, SerialLinkModeD.class);
        componentClasses.put(75, OtoSource.class);
        componentClasses.put(76, NorSource.class);
        componentClasses.put(77, YiadSource.class);
        componentClasses.put(78, TxbMode.class);
        componentClasses.put(79, FanStandbyMode.class);
        componentClasses.put(80, GshiSetup.class);
        componentClasses.put(81, XzcSetup.class);
        componentClasses.put(82, LtuSetup.class);
        componentClasses.put(83, PromptSourceMode.class);
        componentClasses.put(84, SpectrumPresetMode.class);
        componentClasses.put(85, VoiceModePage.class);
        componentClasses.put(86, SpectrumAudioMode.class);
        componentClasses.put(87, BdyhMode.class);
        componentClasses.put(88, HttMode.class);
        componentClasses.put(89, BfdMode.class);
        componentClasses.put(90, AudioRouteProfileB.class);
        componentClasses.put(91, AudioRouteProfileG.class);
        componentClasses.put(92, AudioRouteProfileL.class);
        componentClasses.put(93, DhProfile.class);
        componentClasses.put(94, BluetoothSoundProfile.class);
        componentClasses.put(95, ExtendedCarHost.class);
        componentClasses.put(96, SerialCarHostB.class);
        componentClasses.put(97, SerialCarHostD.class);
        componentClasses.put(98, EqTaskMode.class);
        componentClasses.put(99, EqTaskModeB.class);
        componentClasses.put(100, ClipboardHost.class);
        componentClasses.put(102, JlySetup.class);
        componentClasses.put(103, YiltSetup.class);
        componentClasses.put(104, GduhSetup.class);
        componentClasses.put(105, BluetoothDvdSourceMode.class);
        componentClasses.put(107, LegacyBaseSourceMode.class);
        componentClasses.put(108, CzyPage.class);
        componentClasses.put(110, KyueSource.class);
        componentClasses.put(111, KerdSource.class);
        componentClasses.put(112, YufSource.class);
        componentClasses.put(113, HlydMode.class);
        componentClasses.put(114, ZhifVideoMode.class);
        componentClasses.put(115, YdtSetup.class);
        componentClasses.put(116, YinSetup.class);
        componentClasses.put(118, ZhtdSetup.class);
        componentClasses.put(119, KeyBindingSourceMode.class);
        componentClasses.put(121, SimpleSourceModeC.class);
        componentClasses.put(122, ZyncPage.class);
        componentClasses.put(123, KaiqyMode.class);
        componentClasses.put(124, ZhanMode.class);
        componentClasses.put(125, Kyd2Mode.class);
        componentClasses.put(126, FxzlMode.class);
        componentClasses.put(127, AudioModelProfileC.class);
        componentClasses.put(128, AudioModelProfileH.class);
        componentClasses.put(129, AudioModelProfileM.class);
        componentClasses.put(130, YuecProfile.class);
        componentClasses.put(131, DuduVolumeProfile.class);
        componentClasses.put(132, AsukaCarProfile.class);
        componentClasses.put(133, BluetoothAudioProfile.class);
        componentClasses.put(134, CarHostVariantE.class);
        componentClasses.put(135, ChipEnabledMode.class);
        componentClasses.put(136, OnRegisterModeA.class);
        componentClasses.put(137, OnRegisterModeB.class);
        componentClasses.put(138, XyzSource.class);
        componentClasses.put(139, MtaSource.class);
        componentClasses.put(140, YfenSource.class);
        componentClasses.put(141, ShtuMode.class);
    }

    /**
     * Builds the subclass for the mode id through its no-argument constructor. Any exception
     * during construction is swallowed and null is returned, so callers must check for null.
     */
    public static BoardController create(int paramInt) {
        BoardController boardController = null;
        try {
            boardController = componentClasses.get(paramInt, NormalMode.class).newInstance();
        } catch (Exception exception) {
        }
        return boardController;
    }

    /**
     * Empty here; see the constructor for when it runs.
     */
    public void initHook() {
    }

    /**
     * Subclass override for `dispatchKeyCode()`; returning true skips the base revert for that
     * canbus id.
     */
    public boolean consumeKeyCode(int paramInt) {
        return false;
    }

    public boolean consumeKeyPair(int paramInt1, int paramInt2) {
        return false;
    }

    /**
     * Subclass override for `dispatchKeyCode2()`; returning true skips the base apply for that
     * canbus id.
     */
    public boolean consumeKey(int paramInt) {
        return false;
    }

    /**
     * Hook for chip code 3 in `onChipChanged()`; empty in the base class.
     */
    public void onChipStart() {
    }

    /**
     * Called through `RunningNotifier` when the MCU running state flips. Going to running reloads
     * fan state from the store and restarts `fanTask`. Going to stopped turns the Chip fan off
     * directly, leaving the saved 1016 value as it was.
     */
    public void onRunningChanged(boolean paramBoolean) {
        Log.e("AA", "===========>>> onRunning running : " + paramBoolean);
        if (paramBoolean) {
            loadFanController();
        } else {
            ((Chip) ModelConfig.moduleImpl).setFanEnabled(false);
        }
    }

    /**
     * Subclass hook; `register2()` calls it before adding the base listeners.
     */
    public void onRegister() {
    }

    /**
     * The second argument of each `addRunnable` is passed as given (0 or 1). `mcuStateTask` sits
     * on both MCU queues. `unregisterListeners()` undoes each step here, so a queue added here
     * must also be removed there.
     */
    public void register2() {
        onRegister();
        ChannelRegistry.climateChannel.register(this, 1);
        ChannelTable.persistQueue.addRunnable(this.persistRightTask, 1);
        ChannelTable.mcuQueue.addRunnable(this.mcuStateTask, 0);
        ChannelTable.mcuQueueAlt.addRunnable(this.mcuStateTask, 1);
        ChannelTable.runnableQueue.addRunnable(this.nightModeTask, 1);
        ChannelTable.runnableQueue.addRunnable(this.brightnessTask, 1);
    }

    public void unregisterListeners() {
        ChannelTable.persistQueue.removeRunnable(this.persistRightTask);
        ChannelRegistry.climateChannel.unregister(this);
        ChannelTable.mcuQueue.removeRunnable(this.mcuStateTask);
        ChannelTable.mcuQueueAlt.removeRunnable(this.mcuStateTask);
        ChannelTable.runnableQueue.removeRunnable(this.nightModeTask);
        ChannelTable.runnableQueue.removeRunnable(this.brightnessTask);
    }

    /**
     * The base class answers every state query with null.
     */
    @Override
    public ModuleData queryState(int paramInt, int[] paramArrayOfint, float[] paramArrayOffloat, String[] paramArrayOfString) {
        return null;
    }

    /**
     * Callback registration is ignored in the base class.
     */
    @Override
    public void registerCallback(Request paramRequest, int paramInt) {
    }

    /**
     * Masked callback registration is ignored in the base class.
     */
    @Override
    public void registerCallbackWithMask(Request paramRequest, int paramInt1, int paramInt2) {
    }

    /**
     * Saves an int array under an integer key in the per-mode store: 1015 for fan limits and 1000
     * plus the index for custom EQ tables.
     */
    public void storeValues(int paramInt, int[] paramArrayOfint) {
        this.customerStore.putIntArray(paramInt, paramArrayOfint);
    }

    /**
     * Opens the Bluetooth serial reader. It sets the path, baud and non-blocking mode on
     * `phaseQueue`, names `recvQueue`, sets Bluetooth mode 1, and registers the port with a new
     * `BluetoothMessageParser` kept in `AppState.outPort`.
     */
    public void startReader(String paramString, int paramInt) {
        AppState.phaseQueue.setPath(paramString);
        AppState.phaseQueue.setBaudRate(paramInt);
        AppState.phaseQueue.setBlocking(false);
        AppState.recvQueue.setName("RDA-Reader");
        BtController.setBtMode(1);
        SerialDeviceSetup.registerPort(paramString, AppState.recvQueue, AppState.phaseQueue, AppState.outPort = new BluetoothMessageParser(), paramInt);
        // If `BaseTables` are ready the queue starts now; otherwise the start waits in
        // `AppState.deferredTasks`. Either way `outPort` is cleared right after it is handed to
        // `setPortAndStart`.
        if (BaseTables.ready) {
            AppState.recvQueue.setPortAndStart(AppState.phaseQueue, AppState.outPort);
            AppState.outPort = null;
        } else {
            AppState.deferredTasks.add(new Runnable() {
                @Override
                public void run() {
                    AppState.recvQueue.setPortAndStart(AppState.phaseQueue, AppState.outPort);
                    AppState.outPort = null;
                }
            });
        }
    }

    /**
     * False for a null array; otherwise true when the length is at least `paramInt`, e.g. length 2
     * with `paramInt` 2.
     */
    public boolean hasMinLength(int[] paramArrayOfint, int paramInt) {
        if (paramArrayOfint != null && paramArrayOfint.length >= paramInt)
            return true;
        return false;
    }

    // Reverts the settings of the previous canbus id
    public void dispatchKeyCode(int paramInt) {
        // A subclass that consumes the id stops the base revert for it.
        if (consumeKeyCode(paramInt))
            return;
        switch (paramInt) {
            case 24:
            case 47:
            case 67:
            case 76:
                // Restores the bands that `dispatchKeyCode2()` saved to state for these ids.
                ModeUtils.restoreBandsFromState();
                break;
            case 175:
            case 65858:
            case 65860:
            case 131394:
            case 131396:
            case 131403:
            case 131405:
                // Puts back the 36 entries that `dispatchKeyCode2()` saved: mixer attenuation in
                // EQ mode 1, or lookup offsets (then sent) in mode 2. The restored values are only
                // correct if the save happened under the same EQ mode.
                if (EqState.activeMode == 1) {
                    System.arraycopy(this.channelRouteBuffer, 0, MixerControl.attenuationA, 1, 36);
                } else if (EqState.activeMode == 2) {
                    System.arraycopy(this.channelRouteBuffer, 0, EqTables.lookupOffsets, 1, 36);
                    EqTables.sendTable();
                }
                SoundManager.scheduleRefresh();
                break;
            case 317:
            case 348:
            case 442:
            case 65853:
            case 65884:
            case 131389:
            case 131420:
            case 196925:
            case 196956:
            case 262461:
            case 262492:
            case 327997:
            case 328028:
            case 393533:
            case 459069:
            case 459100:
            case 524605:
            case 524636:
            case 590172:
            case 655708:
            case 721244:
            case 786780:
                // Leaving these ids returns to sound module 1, but only in model group 1.
                if (ModelConfig.getModelGroup() == 1)
                    SoundManager.switchSoundModule(1);
                break;
            case 418: {
                AudioDevice audioDevice = AudioDevice.getInstance();
                if (audioDevice != null && audioDevice instanceof C32107) {
                    // Restores the C32107 mix values 17 and 5, which `dispatchKeyCode2()` set to
                    // 13 and 1 for id 418, and reapplies the level.
                    C32107.defaultMixLevel = 17;
                    C32107.volumeBoostBase = 5;
                    audioDevice.setLevel(EqState.errorCode);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on a canbus id change. It cancels and drops the staged `readerB`, starts and drops the
     * staged `readerA`, then reverts `lastTarget` and applies `lastSource`. The revert must come
     * before the apply because both write the same tables and `channelRouteBuffer`.
     */
    @Override
    public void run() {
        QueuedTask lastReaderB = this.readerB;
        if (lastReaderB != null) {
            lastReaderB.cancel();
            this.readerB = null;
        }
        QueuedTask lastReaderA = this.readerA;
        if (lastReaderA != null) {
            lastReaderA.start();
            this.readerA = null;
        }
        dispatchKeyCode(CanBusState.lastTarget);
        dispatchKeyCode2(CanBusState.lastSource);
    }

    // Applies the settings of the current canbus id
    public void dispatchKeyCode2(int paramInt) {
        // A subclass that consumes the id stops the base apply for it.
        if (consumeKey(paramInt))
            return;
        switch (paramInt) {
            case 24:
            case 67:
            case 76:
                // Saves the bands so `dispatchKeyCode()` can restore them when this id is left.
                ModeUtils.saveBandsToState();
                break;
            case 47:
                // Id 47 also saves bands and sets `appCodeMap[13]` to 24. In EQ mode 1 it copies
                // channel 7's mixer level to channel 13; in mode 2 it writes fixed entries for
                // index 13. Leaving id 47 restores only the bands.
                ModeUtils.saveBandsToState();
                AppSwitchController.appCodeMap[13] = 24;
                if (EqState.activeMode == 1) {
                    MixerControl.levels[13] = MixerControl.levels[7];
                } else if (EqState.activeMode == 2) {
                    EqTables.primaryTable[13] = 1;
                    EqTables.flagTable[13] = 0;
                    EqTables.secondaryTable[13] = 3;
                }
                break;
            case 101:
            case 139:
            case 131173:
            case 131316:
            case 131372:
            case 196659:
            case 196852:
            case 196908:
            case 262195:
            case 262276:
            case 327924:
            case 458803:
            case 458912:
            case 458996:
            case 459164:
            case 524448:
            case 655734:
            case 786845:
            case 917748:
            case 2228678:
            case 2294214:
            case 2359750:
            case 2425286:
            case 2687310:
            case 2752846:
            case 2818382:
            case 2883918:
            case 3670067:
            case 3735603:
            case 3801139:
            case 3866675:
            case 3932614:
            case 3998150:
            case 4063606:
            case 4063687:
            case 4128819:
            case 4129142:
            case 4129223:
            case 4194756:
            case 4260292:
            case 4325828:
            case 4390963:
            case 4391364:
            case 4456900:
            case 4522436:
            case 4587972:
            case 4653508:
            case 4719047:
            case 5374407:
            case 6095245:
            case 6160781:
            case 6226317:
            case 6291853:
            case 6357389:
            case 6422925:
            case 6488461:
            case 6553997:
            case 6619533:
            case 6619589:
            case 6619590:
            case 6685069:
            case 6685125:
            case 6750605:
            case 6750661:
            case 6816141:
            case 6816197:
            case 6881732:
            case 7799236:
            case 7930308:
            case 8323366:
            case 8454438:
            case 8781936:
            case 9306564:
            case 9372100:
            case 9437636:
            case 10027069:
            case 10682823:
            case 10748359:
            case 11076036:
            case 11076038:
            case 11141572:
            case 11141574:
            case 11207108:
            case 11207110:
            case 11272646:
            case 11403716:
            case 12124614:
            case 12190150:
            case 12255686:
            case 12321222:
            case 12386758:
            case 12452294:
            case 12517830:
            case 12583366:
            case 12648902:
            case 12714438:
            case 12779974:
            case 12845510:
            case 12911046:
            case 12976582:
            case 14090692:
            case 14811588:
            case 14877124:
            case 14942660:
            case 15008196:
            case 15073732:
            case 15139268:
            case 15204804:
            case 15270340:
            case 16449989:
            case 16515525:
            case 16581061:
            case 16646583:
            case 16646597:
                // Only a canbus module that accepts raw bytes gets a serial link, and only when
                // the panoramic app is not installed. The link runs at 38400 baud. An empty tty
                // path returns at once and leaves `readerA` and `readerB` unchanged. The tasks
                // stored here are handled by the next `run()`.
                if (CanBusState.baseModule instanceof ByteArrayListener && !CanbusFactory.isPanoramicInstalled()) {
                    String str = ModeUtils.getTtyPath();
                    if (TextUtils.isEmpty(str))
                        return;
                    this.readerA = TaskLookup.findTask(str);
                    SerialDeviceSetup.setupCanbusDevice(str, 38400, (ByteArrayListener) CanBusState.baseModule);
                    this.readerB = new QueuedTask(AppState.errorQueue, AppState.routeQueue, (ByteArrayListener) CanBusState.baseModule, 38400);
                }
                break;
            case 175:
            case 65858:
            case 65860:
            case 131394:
            case 131396:
            case 131403:
            case 131405:
                if (EqState.activeMode == 1) {
                    // Saves the current 36 entries before writing a fixed table, so
                    // `dispatchKeyCode()` can copy them back when this id is left.
                    System.arraycopy(MixerControl.attenuationA, 1, this.channelRouteBuffer, 0, 36);
                    System.arraycopy(new int[]{194, 191, 188, 185, 182, 179, 176, 173, 170, 167, 166, 165, 164, 163, 162, 161, 160, 159, 158, 157, 156, 155, 154, 153, 152, 151, 150, 149, 148, 147, 146, 145, 144, 143, 142, 141}, 0, MixerControl.attenuationA, 1, 36);
                } else if (EqState.activeMode == 2) {
                    System.arraycopy(EqTables.lookupOffsets, 1, this.channelRouteBuffer, 0, 36);
                    System.arraycopy(new int[]{13, 22, 48, 60, 68, 73, 78, 83, 88, 93, 98, 103, 108, 114, 119, 124, 129, 134, 139, 143, 148, 152, 156, 160, 164, 170, 174, 178, 182, 185, 188, 191, 193, 195, 197, 198}, 0, EqTables.lookupOffsets, 1, 36);
                    EqTables.sendTable();
                }
                SoundManager.scheduleRefresh();
                break;
            case 317:
            case 348:
            case 442:
            case 65884:
            case 196925:
            case 262461:
                // Sets `indexTable[8]` by device kind: 2 gives 23, 5 gives 2, 0 gives 3, and other
                // kinds leave it unchanged. Sound module 5 is selected only in EQ mode 1.
                if (DeviceHolder.deviceKind == 2) {
                    DataState.indexTable[8] = 23;
                } else if (DeviceHolder.deviceKind == 5) {
                    DataState.indexTable[8] = 2;
                } else if (DeviceHolder.deviceKind == 0) {
                    DataState.indexTable[8] = 3;
                }
                if (EqState.activeMode == 1)
                    SoundManager.switchSoundModule(5);
                break;
            case 345:
            case 65826:
            case 65881:
            case 131417:
            case 196729:
            case 196953:
            case 262265:
            case 262465:
            case 262489:
            case 327801:
            case 328025:
            case 393337:
            case 458873:
            case 524409:
            case 524633:
            case 589945:
            case 655481:
                // Same 38400-baud serial setup as the earlier group of ids.
                if (CanBusState.baseModule instanceof ByteArrayListener && !CanbusFactory.isPanoramicInstalled()) {
                    String str = ModeUtils.getTtyPath();
                    if (TextUtils.isEmpty(str))
                        return;
                    this.readerA = TaskLookup.findTask(str);
                    SerialDeviceSetup.setupCanbusDevice(str, 38400, (ByteArrayListener) CanBusState.baseModule);
                    this.readerB = new QueuedTask(AppState.errorQueue, AppState.routeQueue, (ByteArrayListener) CanBusState.baseModule, 38400);
                }
                break;
            case 418: {
                AudioDevice audioDevice = AudioDevice.getInstance();
                if (audioDevice != null && audioDevice instanceof C32107) {
                    // Lowers the C32107 mix values to 13 and 1; `dispatchKeyCode()` puts back 17
                    // and 5 for id 418.
                    C32107.defaultMixLevel = 13;
                    C32107.volumeBoostBase = 1;
                    audioDevice.setLevel(EqState.errorCode);
                }
                break;
            }
            case 65853:
            case 131389:
            case 131420:
            case 131497:
            case 196956:
            case 262492:
            case 328028:
            case 393533:
            case 459069:
            case 459100:
            case 524605:
            case 524636:
            case 590172:
            case 655708:
            case 721244:
            case 786780:
                // Clears the volume lock and sets `indexTable[8]` with a different map from the
                // group above: kind 2 gives 25, 0 gives 23, 5 gives 2. Sound module 5 is selected
                // only in EQ mode 1.
                DataState.volumeLock = 0;
                if (DeviceHolder.deviceKind == 2) {
                    DataState.indexTable[8] = 25;
                } else if (DeviceHolder.deviceKind == 0) {
                    DataState.indexTable[8] = 23;
                } else if (DeviceHolder.deviceKind == 5) {
                    DataState.indexTable[8] = 2;
                }
                if (EqState.activeMode == 1)
                    SoundManager.switchSoundModule(5);
                break;
            case 197052:
            case 262588:
            case 393662:
            case 721340:
            case 852412:
            case 917948:
            case 917950:
            case 983484:
            case 1049020:
            case 1114556:
            case 1180092:
            case 1245628:
            case 1311164:
            case 1900988:
            case 3080636:
            case 3277244: {
                // Marks Bluetooth slots 2, 4 and 5 as -1, then rebuilds the mode-switch list from
                // empty. Four entries, indexed 0 to 3 and paired with 1, 3, 8 and 9, are added.
                // When the media app is installed, entries 0 to 2 open it; otherwise they open the
                // radio, Bluetooth and music packages. Entry 3 always opens the video package.
                DataState.btSlots[4] = -1;
                DataState.btSlots[5] = -1;
                DataState.btSlots[2] = -1;
                ModeSwitcher modeSwitcher = ModeSwitcher.getInstance(App.getInstance());
                modeSwitcher.clearModes();
                boolean mediaInstalled = AppLauncher.isMediaAppInstalled();
                if (mediaInstalled) {
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(0), Integer.valueOf(1), "com.valdetra.media", AppConfig.radioPackageAlt));
                } else {
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(0), Integer.valueOf(1), AppConfig.radioPackage, AppConfig.radioPackageAlt));
                }
                if (mediaInstalled) {
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(1), Integer.valueOf(3), "com.valdetra.media", "com.valdetra.btav"));
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(2), Integer.valueOf(8), "com.valdetra.media", AppConfig.musicPackageAlt));
                } else {
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(1), Integer.valueOf(3), AppConfig.btPackage, "com.valdetra.bt.act.ActBtAvStart", AppConfig.btPackageAlt));
                    modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(2), Integer.valueOf(8), AppConfig.musicPackage, AppConfig.musicPackageAlt));
                }
                modeSwitcher.addMode(new ModeSwitcher.ModeEntry(Integer.valueOf(3), Integer.valueOf(9), AppConfig.videoPackage, AppConfig.videoPackageAlt));
                break;
            }
            case 1180096:
            case 1245632:
            case 1245639:
            case 1311168:
            case 1311175:
            case 1376704:
            case 1376711:
            case 1442247:
            case 3801543:
            case 3867079:
            case 3932615:
            case 3998151:
            case 7864775:
            case 7930311:
            case 7995847:
            case 8061383:
            case 12779975:
            case 12845511:
                // Same serial setup for these ids, but at 19200 baud.
                if (CanBusState.baseModule instanceof ByteArrayListener && !CanbusFactory.isPanoramicInstalled()) {
                    String str = ModeUtils.getTtyPath();
                    if (TextUtils.isEmpty(str))
                        return;
                    this.readerA = TaskLookup.findTask(str);
                    SerialDeviceSetup.setupCanbusDevice(str, 19200, (ByteArrayListener) CanBusState.baseModule);
                    this.readerB = new QueuedTask(AppState.errorQueue, AppState.routeQueue, (ByteArrayListener) CanBusState.baseModule, 19200);
                }
                break;
            case 1442231:
            case 3801527:
                // Only device kind 2 is changed, to index 2; other kinds keep their value.
                if (DeviceHolder.deviceKind == 2) {
                    DataState.indexTable[8] = 2;
                }
                break;
            case 3014954:
            case 3080490:
            case 3932458:
            case 3997994:
            case 4194602:
            case 4784426:
            case 4849962:
                // Same serial setup for these ids, but at 115200 baud.
                if (CanBusState.baseModule instanceof ByteArrayListener && !CanbusFactory.isPanoramicInstalled()) {
                    String str = ModeUtils.getTtyPath();
                    if (TextUtils.isEmpty(str))
                        return;
                    this.readerA = TaskLookup.findTask(str);
                    SerialDeviceSetup.setupCanbusDevice(str, 115200, (ByteArrayListener) CanBusState.baseModule);
                    this.readerB = new QueuedTask(AppState.errorQueue, AppState.routeQueue, (ByteArrayListener) CanBusState.baseModule, 115200);
                }
                break;
            case 3146026:
                // Keys 616 and 617 send the same MCU frame, differing only in the last byte (1 for
                // 616, 0 for 617). Both handlers return false from `handleSingle`, so the press is
                // not reported as handled.
                KeyDispatcher2.getInstance().registerMultiHandler(616, new ClickDetector() {
                    @Override
                    public boolean handleSingle(int param1Int) {
                        SerialDeviceSetup.sendMcuData(227, -56, 2, 1, 1);
                        Log.v("Quill", "CAR_DJ_RZC_HONDA_15_18Aodesai_TaiE = KEYCODE_CUSTOME_1  111111111");
                        return false;
                    }

                    @Override
                    public boolean handleCombo(int param1Int1, int param1Int2) {
                        return false;
                    }
                });
                KeyDispatcher2.getInstance().registerMultiHandler(617, new ClickDetector() {
                    @Override
                    public boolean handleSingle(int param1Int) {
                        SerialDeviceSetup.sendMcuData(227, -56, 2, 1, 0);
                        Log.v("Quill", "CAR_DJ_RZC_HONDA_15_18Aodesai_TaiE = KEYCODE_CUSTOME_2  222222222");
                        return false;
                    }

                    @Override
                    public boolean handleCombo(int param1Int1, int param1Int2) {
                        return false;
                    }
                });
                break;
            case 8847799:
                // Unlike the other serial groups, this id skips the panoramic-app check and opens
                // the link at 19200 baud.
                if (CanBusState.baseModule instanceof ByteArrayListener) {
                    String str = ModeUtils.getTtyPath();
                    if (TextUtils.isEmpty(str))
                        return;
                    this.readerA = TaskLookup.findTask(str);
                    SerialDeviceSetup.setupCanbusDevice(str, 19200, (ByteArrayListener) CanBusState.baseModule);
                    this.readerB = new QueuedTask(AppState.errorQueue, AppState.routeQueue, (ByteArrayListener) CanBusState.baseModule, 19200);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a plugin on a Chip serial port from a "name#baud" string and returns true only when
     * the open succeeds. For example, "Common360_817#19200" opens plugin "Common360_817" at 19200
     * on `serialPort`. Without a Chip it returns false.
     */
    public boolean initCustomDevice(String serialPort, String extraType) {
        boolean rs = false;
        if (!(ModelConfig.moduleImpl instanceof Chip)) return false;

        Chip serialController = (Chip) ModelConfig.moduleImpl;
        int serialBusy = 0; // 判断串口是否被占用

        Log.e("Device", "commonBoardSerialCustomDev path: " + serialPort + " DataDvd.sModuleId : " + DvdState.moduleId);

        // The port counts as busy when it is the Chip's own serial path and either
        // `sys.fyt.serialdebug` is "on" (default "off" here) or the DVD module id is 1 or 2.
        if (serialController.getSerialPath().equals(serialPort)) {
            if (SystemProperties.get("sys.fyt.serialdebug", "off").equalsIgnoreCase("on") ? true :
                    (DvdState.moduleId == 2 || DvdState.moduleId == 1)) {
                serialBusy = 1;
            }
        }

        // A null or empty type falls back to `ro.syu.customized_intent`.
        if (SystemUtil.isNullOrEmpty(extraType)) {
            extraType = SystemUtil.getStringProperty("ro.syu.customized_intent", extraType);
        }

        Log.e("Device", "commonBoardSerialCustomDev tpye: " + extraType);

        // These two values only record the name with `MainController` and open no plugin.
        if ("NULL".equals(extraType) || "BBApannel#38400".equals(extraType)) {
            MainController.getInstance().setExtraCallName(extraType);
            return false;
        }

        if (!extraType.isEmpty()) {

            // A busy port puts an on-screen error on the keep-alive handler and aborts without
            // opening.
            if (serialBusy == 1) {
                KeepAliveHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        SystemServices.getAppStateStore().showMessage(0, "Plugin Device Load Error", "Plugin serial port " + serialPort + " was used ！！", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
                    }
                });
                return false;
            }


            // A string without "#baud", or with a non-numeric baud, throws inside the try at
            // `parts[1]` or `valueOf`, leaving `rs` false.
            String[] parts = extraType.split("#");
            String portName = parts[0];

            try {
                int part1 = Integer.valueOf(parts[1]);
                ((Chip) ModelConfig.moduleImpl).getOrCreateSerial(serialPort, part1).openPlugin(portName, part1);
                rs = true;
            } catch (Exception e) {
            }

            // The name is recorded only after a successful open.
            if (rs) {
                MainController.getInstance().setExtraCallName(extraType);
            }
        }
        return rs;
    }

    /**
     * Selects the DVD module by type; see the cases below.
     */
    public void loadDvd(String paramString) {
        Log.e("module", "===================loadDvd type :  " + paramString);
        // Null, empty or "AUTO" re-enters with `sys.syu.dvd_type`, whose default is "NULL".
        if (paramString == null || paramString.isEmpty() || "AUTO".equalsIgnoreCase(paramString)) {
            paramString = SystemProperties.get("sys.syu.dvd_type", "NULL");
            loadDvd(paramString);
            return;
        }
        boolean bool1 = false;
        // From camera mode 7 up, with `sys.fyt.serialdebug` "on" (the default here), any real DVD
        // type is refused with an on-screen error. "NULL" still passes on to DVD mode 0.
        if (CameraModeHelper.isModeAtLeast(7)) {
            if(SystemProperties.get("sys.fyt.serialdebug", "on").equalsIgnoreCase("on")){
                bool1 =true;
            }
        }
        if (!paramString.isEmpty() && !paramString.equals("NULL") && bool1) {
            KeepAliveHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    (SystemServices.getAppStateStore()).showMessage(0, "DVD Load Error", "DVD serial port cannot be used ！！", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
                }
            });
            return;
        }
        // "8202" and "8288" set up their device on /dev/ttyS1. Any other type, including "NULL",
        // sets DVD mode 0.
        if ("8202".equalsIgnoreCase(paramString)) {
            SerialDeviceSetup.setupSphe8202Device("/dev/ttyS1");
        } else if ("8288".equalsIgnoreCase(paramString)) {
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS1");
        } else {
            DvdControl.setMode(0);
        }
    }

    /**
     * Maps the image chip name, ignoring case, to a `DeviceSwitcher` type: "2850" to 8, "6911" to
     * 9, "V2854" to 10, "PR2100" to 11, "2815" to 12, "2860" to 13. Null or empty gives 0 and
     * returns. An unknown name leaves the type unchanged but still re-routes the current device.
     */
    public void loadImage(String paramString) {
        Log.e("module", "===================loadImage type :  " + paramString);
        if (paramString == null || paramString.isEmpty()) {
            DeviceSwitcher.setDeviceType(0);
            return;
        }
        if ("2850".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType( 8);
        } else if ("6911".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType(9);
        } else if ("V2854".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType( 10);
        } else if ("2815".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType( 12);
        } else if ("PR2100".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType( 11);
        } else if ("2860".equalsIgnoreCase(paramString)) {
            DeviceSwitcher.setDeviceType(13);
        }
        ImageDevice imageDevice = ImageDevice.current();
        if (imageDevice != null)
            applyImageRoute(imageDevice);
    }

    /**
     * Each call lowers both C32107 statics by 2, so repeated calls add up (17 and 5 become 15 and
     * 3). It then runs `onSoundChipReady()`, which reloads the whole configuration.
     */
    public void resetAudioOffset() {
        C32107.defaultMixLevel -= 2;
        C32107.volumeBoostBase -= 2;
        onSoundChipReady();
    }

    /**
     * Chip code 13: sets default music volume 60 and navigation volume 50, then applies the audio
     * offset step.
     */
    public void applyDefaultOffset() {
        DataState.defaultMusicVolume = 60;
        DataState.defaultNaviVolume = 50;
        resetAudioOffset();
    }
    /**
     * Base version only delegates; `onChipOff()` and chip code 11 go through it, so a subclass can
     * override the reset once.
     */
    public void resetAudio(){
        resetAudioOffset();
    }
    /**
     * Chip code 12: after the audio reset, turns host backcar off on the Chip.
     */
    public void onChipOff() {
        resetAudio();
        if (ModelConfig.moduleImpl instanceof Chip) {
            Chip device = (Chip) ModelConfig.moduleImpl;
                device.setHostBackcar(false);
        }
    }
    /**
     * Chip code 8. Display models 42, 47 and 48 put a `SystemTuner` into mode 1, and host backcar
     * is enabled on every model but 63. The common ready steps follow.
     */
    public void onChipReady() {
        if (ModelConfig.getDisplayModelId() == 42 || ModelConfig.getDisplayModelId() == 47 || ModelConfig.getDisplayModelId() == 48)
            if (ModelConfig.moduleImpl instanceof SystemTuner)
                ((SystemTuner) ModelConfig.moduleImpl).setMode(1);
        if (ModelConfig.moduleImpl instanceof Chip) {
            Chip device = (Chip) ModelConfig.moduleImpl;
                device.setHostBackcar(!ModelConfig.isModel(63));
        }
        // The flag is inverted from the property: `sys.syu.dvd_external` equal to 1 gives 0, and
        // any other value gives 1.
        DvdState.dvdExternalFlag = (SystemProperties.getInt("sys.syu.dvd_external", 0) == 1) ? 0 : 1;
        DataState.audioReady = true;
        DataState.noAudioMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
        // Clears pending Bluetooth command state before `loadConfig()` may start a new Bluetooth
        // device.
        CmdBtSG9832.pendingValue = -1;
        CmdBtSG9832.pendingFlag = false;
        loadConfig();
        ImageDevice device = ImageDevice.current();
        // Only a V2850 video driver gets colors enabled.
        if (device instanceof V2850VideoDriver)
            (( V2850VideoDriver) device).setColorsEnabled(true);
        int modelId = ModelConfig.getModelId();
        // The radio is auto-loaded only when `radioMode` is 1 and the display model is 48 or the
        // model id is 44, 46, 47 or 60.
        if (TimeState.radioMode == 1 && (ModelConfig.getDisplayModelId() == 48 || modelId == 44 || modelId == 60 || modelId == 46 || modelId == 47)) {
            loadRadio("AUTO");
        }
        // The plugin device is opened last, after the modules have been loaded.
        updateChipDisplay();
    }

    /**
     * Chip code 10: runs the audio offset step, which reloads the config, then enables host
     * backcar except on models 66 and 71.
     */
    public void onChipReady2() {
        resetAudioOffset();
        if (ModelConfig.moduleImpl instanceof Chip) {
            Chip device = (Chip) ModelConfig.moduleImpl;
                device.setHostBackcar((!ModelConfig.isModel(66) && !ModelConfig.isModel(71)));
        }
    }

    /**
     * Chip code 4: only applies the camera input mode for other models.
     */
    public void onStartupReady() {
        CameraModeHelper.applyInputModeOthers();
    }

    /**
     * Chip code 5. It drives the Bluetooth GPIO and refreshes DVD, audio and Bluetooth state like
     * `onSoundChipReady()`, but without the power-queue MCU message and without touching the
     * gesture manager.
     */
    public void onFlagReady() {
        applyBluetoothGpio();
        DvdState.dvdExternalFlag = (SystemProperties.getInt("sys.syu.dvd_external", 0) == 1) ? 0 : 1;
        DataState.audioReady = true;
        DataState.noAudioMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
        CmdBtSG9832.pendingValue = -1;
        CmdBtSG9832.pendingFlag = false;
        loadConfig();
        // The radio is loaded whenever `radioMode` is 1, with no model restriction here.
        if (TimeState.radioMode == 1) {
            loadRadio("AUTO");
        }
        updateChipDisplay();
    }

    /**
     * Chip code 6: only applies the camera mode-38 settings and does not reload the config.
     */
    public void onImageReady() {
        CameraModeHelper.applyMode38Settings();
    }

    /**
     * Chip code 7, and also the tail of `resetAudioOffset()`. It queues an MCU message on
     * `powerQueue` whose last byte is 119 when `modeMulti` is 5 and 118 otherwise, then does the
     * common refresh.
     */
    public void onSoundChipReady() {
        ChannelTable.powerQueue.addRunnable(new Runnable() {
            @Override
            public void run() {
                SerialDeviceSetup.sendMcuData( 1, 0,DataState.modeMulti == 5 ? 119:118);
            }
        }, 1);
        applyBluetoothGpio();
        DvdState.dvdExternalFlag = (SystemProperties.getInt("sys.syu.dvd_external", 0) == 1) ? 0 : 1;
        DataState.audioReady = true;
        DataState.noAudioMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
        CmdBtSG9832.pendingValue = -1;
        CmdBtSG9832.pendingFlag = false;
        loadConfig();
        if (TimeState.radioMode == 1)
            loadRadio("AUTO");
        updateChipDisplay();
        GestureManager.getInstance();
    }

    /**
     * Does nothing unless the panoramic package is enabled or an AVM app is installed. A single
     * press of key 559 sends command 133 with that key code unless `panoramicFlag` is 1, and is
     * always reported as handled.
     */
    public void setupHomeKey() {
        if (!AppLauncher.isPackageEnabled(App.getInstance(), "com.valdetra.panoramic") && !CameraModeHelper.isAvmAppInstalled())
            return;
        KeyDispatcher2.getInstance().registerMultiHandler(559, new ClickDetector() {
            @Override
            public boolean handleSingle(int param1Int) {
                if (DataState.panoramicFlag != 1)
                    MainControl.sendCommand(133, param1Int);
                return true;
            }

            @Override
            public boolean handleCombo(int param1Int1, int param1Int2) {
                return false;
            }
        });
    }

    /**
     * Main entry when the chip changes. It notifies the Chip, sets up the home key, stores the
     * chip code and prepares Bluetooth: code 5 through `loadBluetooth("")`, code 7 skipped, every
     * other code through `setupBtDevice()`.
     */
    public void onChipChanged() {
        if (ModelConfig.moduleImpl instanceof Chip) {
            Chip device = (Chip) ModelConfig.moduleImpl;
            device.onSourceChanged(this);
        }
        setupHomeKey();
        this.chipType = ModelConfig.getChipCode();
        Log.e("module", "================>>> " + this + " chip : " + this.chipType);

        if (this.chipType != 7) {
            if (this.chipType == 5) {
                loadBluetooth("");
            } else {
                SerialDeviceSetup.setupBtDevice();
            }
        }
        // Runs one hook by chip code: 1 `initSerialPorts`, 3 `onChipStart`, 4 `onStartupReady`, 5
        // `onFlagReady`, 6 `onImageReady`, 7 `onSoundChipReady`, 8 `onChipReady`, 9
        // `resetAudioOffset`, 10 `onChipReady2`, 11 `resetAudio`, 12 `onChipOff`, 13
        // `applyDefaultOffset`. Other codes run none. In this base class, codes 5 and 7 to 13 end
        // in `loadConfig()`; 1, 3, 4 and 6 do not.
        switch (this.chipType) {
            case 1:
                initSerialPorts();
                break;
            case 3:
                onChipStart();
                break;
            case 4:
                onStartupReady();
                break;
            case 5:
                onFlagReady();
                break;
            case 6:
                onImageReady();
                break;
            case 7:
                onSoundChipReady();
                break;
            case 8:
                onChipReady();
                break;
            case 9:
                resetAudioOffset();
                break;
            case 10:
                onChipReady2();
                break;
            case 11:
                resetAudio();
                break;
            case 12:
                onChipOff();
                break;
            case 13:
                applyDefaultOffset();
                break;
            default:
                break;
        }
        // The Chip gets the default EQ handler only when that handler is an `AudioDevice`.
        if (ModelConfig.moduleImpl instanceof Chip && EqState.defaultHandler instanceof AudioDevice) {
            (( Chip) ModelConfig.moduleImpl).onAudioDeviceChanged(
                    (AudioDevice) EqState.defaultHandler);
        }
        // With `sys.syu.modle_ui_handle` true, input condition 9 always sends command 60 with
        // argument 9 and reports true.
        if (SystemProperties.getBoolean("sys.syu.modle_ui_handle", false)) {
            InputRouter.getInstance().setCondition(9, new InputRouter.Condition() {
                @Override
                public boolean test() {
                    MainControl.sendCommand(60, 9);
                    return true;
                }
            });
        }
        // The audio focus watcher is registered only when that speech package is enabled.
        if (AppLauncher.isPackageEnabled(App.getInstance(), "com.tencent.wecarspeech"))
            AudioFocusManager.registerFocusWatcher();
    }

    /**
     * Chip code 1: sets up the 8288 device on /dev/ttyS2 and the amp device on /dev/ttyS1 at
     * 115200 baud.
     */
    public void initSerialPorts() {
        SerialDeviceSetup.setupSphe8288Device("/dev/ttyS2");
        SerialDeviceSetup.setupAmpDevice("/dev/ttyS1", 115200, 1);
    }


    /**
     * Picks input channels for the active audio chip from `sys.fyt.bluetooth_type`. Only the first
     * matching `instanceof` branch runs, so the order decides the rule for a device that is an
     * instance of more than one listed class.
     */
    public void applyAudioChannels(AudioDevice audioDevice) {
        // On chip 8, when `ro.fyt.realplatform` is "818L" (also its default), a C2313 is set
        // full-featured; the C2313 branch below may change that again.
        if (this.chipType == 8) {
            boolean flag = SystemUtil.equalsNonNull(SystemUtil.getStringProperty("ro.fyt.realplatform", "818L"), "818L");
            if (flag && audioDevice instanceof C2313) {
                audioDevice.setFullFeatured(flag);
            }
        }
        String let_line = SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0");
        // In the 7739 and 7738 families, type "1" routes params 2 and 3 to IN1. Type "0" does the
        // same and also enables mixing and lowered sound. Other types leave the device unchanged.
        if (audioDevice instanceof C7739) {
            if ("1".equals(let_line)) {
                audioDevice.setIntParam(2, C7739.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7739.CHANNEL.IN1.value);
            } else if ("0".equals(let_line)) {
                audioDevice.setIntParam(2, C7739.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7739.CHANNEL.IN1.value);
                audioDevice.setMixEnabled(true);
                audioDevice.setSoundLowered(true);
            }
        } else if (audioDevice instanceof C7738NOR7870TDM) {
            if ("1".equals(let_line)) {
                audioDevice.setIntParam(2, C7738NOR7870TDM.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738NOR7870TDM.CHANNEL.IN1.value);
            } else if ("0".equals(let_line)) {
                audioDevice.setIntParam(2, C7738NOR7870TDM.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738NOR7870TDM.CHANNEL.IN1.value);
                audioDevice.setMixEnabled(true);
                audioDevice.setSoundLowered(true);
            }
        } else if (audioDevice instanceof C7738NOR7870) {
            if ("1".equals(let_line)) {
                audioDevice.setIntParam(2, C7738NOR7870.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738NOR7870.CHANNEL.IN1.value);
            } else if ("0".equals(let_line)) {
                audioDevice.setIntParam(2, C7738NOR7870.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738NOR7870.CHANNEL.IN1.value);
                audioDevice.setMixEnabled(true);
                audioDevice.setSoundLowered(true);
            }
        } else if (audioDevice instanceof C7738) {
            if ("1".equals(let_line)) {
                audioDevice.setIntParam(2, C7738.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738.CHANNEL.IN1.value);
            } else if ("0".equals(let_line)) {
                audioDevice.setIntParam(2, C7738.CHANNEL.IN1.value);
                audioDevice.setIntParam(3, C7738.CHANNEL.IN1.value);
                audioDevice.setMixEnabled(true);
                audioDevice.setSoundLowered(true);
            }
        } else if (audioDevice instanceof C32107S) {
            // Only Bluetooth types 4, 6 and 7 route params 2 and 3 to the DVD channel.
            if (SystemUtil.equalsNonNull(let_line, "4") || SystemUtil.equalsNonNull(let_line, "6") || SystemUtil.equalsNonNull(let_line, "7")) {
                audioDevice.setIntParam(2, C32107S.CHANNEL.DVD.value);
                audioDevice.setIntParam(3, C32107S.CHANNEL.DVD.value);
            }
        } else if (audioDevice instanceof C32107) {
            // For types 4, 6 and 7, param 6 goes to DVD and params 2 and 3 go to TV.
            if (SystemUtil.equalsNonNull(let_line, "4") || SystemUtil.equalsNonNull(let_line, "6") || SystemUtil.equalsNonNull(let_line, "7")) {
                audioDevice.setIntParam(6, C32107.CHANNEL.DVD.value);
                audioDevice.setIntParam(2, C32107.CHANNEL.TV.value);
                audioDevice.setIntParam(3, C32107.CHANNEL.TV.value);
            }

            // The "HDMI-RV" customer platform switches the C32107 to IIS input, whatever the
            // Bluetooth type.
            if (Configure.Property.CUSTOMER_PLATFORM.getString("").equals("HDMI-RV")) {
                ((C32107) audioDevice).setIisInput(true);
            }
        } else if (audioDevice instanceof Ak7602Device) {
            // Any type but "0" sets param 2 to 5. Type "0" sets it to 12 only on chip code 9 and
            // leaves it alone otherwise.
            if (!let_line.equals("0")) {
                audioDevice.setIntParam(2, 5);
            } else if (ModelConfig.getChipCode() == 9) {
                Log.e("soundMute1", "========>>>  setAudioChannel 7862");
                audioDevice.setIntParam(2, 12);
            }
        } else if (audioDevice instanceof C8288) {
            // On chip code 8, params 2 and 3 go to the PHONE and GUSB codes; other chip codes
            // leave the C8288 unchanged.
            if (ModelConfig.getChipCode() == 8) {
                audioDevice.setIntParam(2, C8288.CHANNLE.PHONE.code);
                audioDevice.setIntParam(3, C8288.CHANNLE.GUSB.code);
            }
        } else if (audioDevice instanceof C2313) {
            // Camera mode 12 switches to IIS with reduced features. Any other mode of 9 or more
            // switches to IIS full-featured. Lower modes leave the C2313 unchanged.
            if (CameraModeHelper.isModeEquals(12)) {
                switchAudioToIis(true);
                audioDevice.setFullFeatured(false);
            } else if (CameraModeHelper.isModeAtLeast(9)) {
                switchAudioToIis(true);
                audioDevice.setFullFeatured(true);
            }
        } else if (audioDevice instanceof C7604 && "7".equals(let_line)) {
            audioDevice.setIntParam(2, C7604.CHANNEL.IN4.value);
            audioDevice.setIntParam(3, C7604.CHANNEL.IN4.value);
        }
    }

    /**
     * On chip code 5, a V2850 driver gets a fixed ten-entry signal map. Otherwise, on model 70 it
     * routes 5 to 3 and, with `S869_AUX_IN_BACK`, also 2 to 1. `onImageDeviceReady()` applies the
     * same model-70 mapping to the device state.
     */
    public void applyImageRoute(ImageDevice imageDevice) {
        if (ModelConfig.getChipCode() == 5 && imageDevice instanceof V2850VideoDriver) {
            imageDevice.setSignal(0, 0);
            imageDevice.setSignal(1, 1);
            imageDevice.setSignal(2, 2);
            imageDevice.setSignal(3, 5);
            imageDevice.setSignal(4, 3);
            imageDevice.setSignal(5, 4);
            imageDevice.setSignal(6, 2);
            imageDevice.setSignal(7, 3);
            imageDevice.setSignal(8, 4);
            imageDevice.setSignal(9, 1);
        } else if (ModelConfig.isModel(70) && imageDevice instanceof V2850VideoDriver) {
            imageDevice.setSignal(5, 3);
            if (Configure.Property.S869_AUX_IN_BACK.getBoolean(false)) {
                imageDevice.setSignal(2, 1);
            }
        }
    }

    /**
     * True when the display model id is not in `ModelConfig`'s model list; `checkDeviceAllowed()`
     * depends on it.
     */
    public boolean isChipEnabled() {
        return !ModelConfig.isInModelList(ModelConfig.getDisplayModelId());
    }

    /**
     * Returns `{8, 8}` when `ro.syu.sound_field.wholecar` is true or no canbus module exists;
     * otherwise it returns the module's `getTypes()`.
     */
    public int[] getSoundField() {
        int[] field = { 8, 8 };
        if (!SystemUtil.getBooleanProperty("ro.syu.sound_field.wholecar", false)) {
            BaseModule module = CanBusState.baseModule;
            if (module != null) {
                field = module.getTypes();
            }
        }
        return field;
    }

    /**
     * Defaults to true when the property is unset.
     */
    public boolean shouldCleanupOnSleep() {
        return Configure.Property.CLEANUP_WHEN_SLEEP.getBoolean(true);
    }

    /**
     * Null, empty or "AUTO" picks radio type 4 when `persist.fyt.externalfm` is 1 and type 3
     * otherwise. "INNER" gives 3 and "OUTER" gives 4. Any other string changes nothing.
     */
    public void loadRadio(String paramString) {
        Log.e("module", "===================loadRadio type :  " + paramString + " externalfm: " + SystemProperties.getInt("persist.fyt.externalfm", 0));
        if (paramString == null || paramString.isEmpty() || "AUTO".equalsIgnoreCase(paramString)) {
            if (SystemProperties.getInt("persist.fyt.externalfm", 0) == 1) {
                RadioCommands.setRadioType(4);
            } else {
                RadioCommands.setRadioType(3);
            }
        } else if ("INNER".equalsIgnoreCase(paramString)) {
            RadioCommands.setRadioType(3);
        } else if ("OUTER".equalsIgnoreCase(paramString)) {
            RadioCommands.setRadioType(4);
        }
    }

    /**
     * Turns a Bluetooth type into a device family and an EQ slot layout, then starts that device.
     */
    public void loadBluetooth(String paramString) {
        try {
            // The argument is used unless it is null, empty or "AUTO", in which case
            // `sys.fyt.bluetooth_type` is read. A non-numeric string throws, and the catch passes
            // the original argument on as a device name, such as "RDA" or "WQBT".
            int i = Integer.valueOf(paramString != null && !paramString.isEmpty() && !"AUTO".equalsIgnoreCase(paramString)
                    ? paramString : SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0")).intValue();
            Log.e("module", "===================loadBluetooth type :  " + i);
            // A negative type starts nothing and leaves the slots unchanged.
            if (i >= 0) {
                boolean rs = false;
                String str1 = "" + i;
                String str2 = "INNER";
                // For enabled types: 1 and 8 give RDA with restart and shared slots; 2 gives IVT
                // with separate slots; 3 and 5 give RDA with shared slots; 4, 6 and 7 give RDA
                // with restart and separate slots; 0 and other numbers give INNER with shared
                // slots. A type that `FeatureFlags` rejects gives INNER with shared slots.
                if (FeatureFlags.getInstance().isBluetoothEnabled(str1)) {
                    if ("1".equalsIgnoreCase(str1) || "8".equalsIgnoreCase(str1)) {
                        BtState.restartFlag = true;
                        str2 = "RDA";
                        rs = true;
                    } else if ("2".equalsIgnoreCase(str1)) {
                        str2 = "IVT";
                    } else if ("3".equalsIgnoreCase(str1) || "4".equalsIgnoreCase(str1) || "5".equalsIgnoreCase(str1) || "7".equalsIgnoreCase(str1)|| "6".equalsIgnoreCase(str1)) {
                        if ("4".equalsIgnoreCase(str1) || "6".equalsIgnoreCase(str1)|| "7".equalsIgnoreCase(str1)) {
                            BtState.restartFlag = true;
                        } else {
                            rs = true;
                        }
                        str2 = "RDA";
                    }else {
                        rs = true;
                    }
                } else {
                    rs = true;
                }
                // Shared layout puts both EQ slots 2 and 3 on 6; the separate layout gives them 2
                // and 3.
                if (rs) {
                    EqState.slotTable[2] = 6;
                    EqState.slotTable[3] = 6;
                } else {
                    EqState.slotTable[2] = 2;
                    EqState.slotTable[3] = 3;
                }
                startBluetoothDevice(str2);
            }
        } catch (Exception exception) {
            if (!SystemUtil.isNullOrEmpty(paramString))
                startBluetoothDevice(paramString);
        }
    }

    /**
     * The fixed services and the four `KeepAlive` monitors start on every call, even for an empty
     * argument. Each JSON object with both "pkg" and "action" is then kept alive, and objects
     * missing either key are skipped. A JSON error is logged after the earlier entries have been
     * applied.
     */
    public void loadServices(String paramString) {
        ServiceKeeper.keepAlive(true, "com.valdetra.cs", "com.valdetra.cs");
        ServiceKeeper.keepAlive(true, "com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE");
        ServiceKeeper.keepAlive(true, "com.baony.avm360", "com.baony.ui.service.AVMCanBusService");
        ServiceKeeper.keepAlive(true, "com.valdetra.forwardcamera", "com.baony.ui.service.AVMCanBusService");
        ServiceKeeper.keepAlive(true, "com.valdetra.carlink", "com.valdetra.carlink");
        KeepAlive.ssKeepAlive.start( App.getInstance());
        KeepAlive.usKeepAlive.start( App.getInstance());
        KeepAlive.canbusKeepAlive.start(App.getInstance());
        KeepAlive.panoramicKeepAlive.start(App.getInstance());
        if (SystemUtil.isNullOrEmpty(paramString))
            return;
        Log.e("Keeper", "loadServices : " + paramString);
        try {
            JSONArray jSONArray = new JSONArray(paramString);
            int j = jSONArray.length();
            for (int i = 0; i < j; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject.has("pkg") && jSONObject.has("action"))
                    ServiceKeeper.keepAlive(true, jSONObject.getString("pkg"), jSONObject.getString("action"));
            }
        } catch (JSONException jSONException) {
            Log.e("Keeper", "loadServices error: " + jSONException.getMessage());
            jSONException.printStackTrace();
        }
    }

    /**
     * "INNER" sets Bluetooth mode 4 and lowers sound on the default `AudioDevice`. "RDA" and "IVT"
     * wait 3 s and then poll every 500 ms for their device node. "WQBT" opens a 115200 reader on
     * /dev/ttyS0 at once. Any other name does nothing.
     */
    public void startBluetoothDevice(String paramString) {
        if ("INNER".equalsIgnoreCase(paramString)) {
            BtController.setBtMode(4);
            if ((EqState.defaultHandler instanceof AudioDevice))
                (( AudioDevice) EqState.defaultHandler).setSoundLowered(true);
        } else if ("RDA".equalsIgnoreCase(paramString)) {
            Runnable r0 = new Runnable() {
                @Override
                public void run() {
                    // Removing its own pending post first keeps only one copy of this poller
                    // queued when it re-posts itself.
                    KeepAliveHandler.getInstance().removeCallbacks(this);
                    if ((new File("/dev/BT_serial")).exists()) {
                        startReader("/dev/BT_serial", 9600);
                    } else {
                        KeepAliveHandler.getInstance().postDelayed(this, 500L);
                    }
                }
            };
            // Bluetooth type "8" also lowers sound on the default audio device before the RDA
            // reader starts.
            if ((SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0")).equals("8")) {
                if ((EqState.defaultHandler instanceof AudioDevice))
                    ((AudioDevice) EqState.defaultHandler).setSoundLowered(true);
            }
            KeepAliveHandler.getInstance().postDelayed(r0, 3000L);
        } else if ("IVT".equalsIgnoreCase(paramString)) {
            Runnable r0 = new Runnable() {
                @Override
                public void run() {
                    KeepAliveHandler.getInstance().removeCallbacks(this);
                    // The ".tmp" node is what gets polled, but the port opened is /dev/ttyS0.
                    if ((new File("/dev/ttyS0.tmp")).exists()) {
                        SerialDeviceSetup.setupBtPort("/dev/ttyS0");
                    } else {
                        KeepAliveHandler.getInstance().postDelayed(this, 500L);
                    }
                }
            };
            KeepAliveHandler.getInstance().postDelayed(r0, 3000L);
        } else if ("WQBT".equalsIgnoreCase(paramString)) {
            startReader("/dev/ttyS0", 115200);
        }
    }
    /**
     * Takes the plugin type from `BootConfig` entry 216, falling back to
     * `ro.syu.customized_intent`. A `SystemTuner` whose model is "817" always uses
     * "Common360_817#19200". The result goes to `initCustomDevice()` on the Chip's port path.
     * Without a Chip nothing happens.
     */
    public void updateChipDisplay() {
        if (!(ModelConfig.moduleImpl instanceof Chip))
            return;
        Chip serialController = (Chip) ModelConfig.moduleImpl;
        String DeviceTpye = BootConfig.readString(216, SystemUtil.getStringProperty("ro.syu.customized_intent", ""));
        String BbaSerialPortPath = serialController instanceof SystemTuner && "817".equals(((SystemTuner) serialController).getModel())
                ? "Common360_817#19200" : DeviceTpye;
        initCustomDevice(serialController.getPortPath(), BbaSerialPortPath);
    }

    /**
     * Attaches `listener` to the Chip's canbus port at `baudRate`, once the chip is ready and the
     * port is known; a null or empty port returns without attaching.
     */
    public void loadCanbusDevice(SerialLink.Listener listener, int baudRate) {
        if (ModelConfig.moduleImpl != null && ModelConfig.isChipReady()) {
            Chip serialController = (Chip) ModelConfig.moduleImpl;
            final String canbusPort = serialController.getCanbusPort();
            if (SystemUtil.isNullOrEmpty(canbusPort))
                return;
            boolean debugOn = SystemProperties.get("sys.fyt.serialdebug", "on").equalsIgnoreCase("on");
            // the port counts as busy only when it is the plugin serial port too
            boolean serialBusy = true;
            int moduleId;
            // Busy means the canbus port equals the Chip's serial path and either `serialdebug` is
            // on (default "on" here, unlike "off" in `initCustomDevice()`) or the DVD module id is
            // 1 or 2.
            if (!debugOn && (moduleId = DvdState.moduleId) != 2 && moduleId != 1 || !serialController.getSerialPath().equals(canbusPort)) {
                serialBusy = false;
            }
            if (serialBusy) {
                KeepAliveHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        SystemServices.getAppStateStore().showMessage(0, "Canbus Device Load Error", "Canbus serial port:" + canbusPort + " was used \uff01\uff01", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
                    }
                });
                return;
            }
            serialController.getOrCreateSerial(serialController.getCanbusPort(), baudRate).attach(listener);
        }
    }

    /**
     * Re-reads the customer properties file on every call and resets three `DataState` startup
     * values, including a 3000 ms settle delay. It then loads DVD, audio, image and Bluetooth in
     * that order. The image step is skipped while `DeviceManager` is enabled.
     */
    public void loadConfig() {
        Configure configure = new Configure();
        configure.loadFile(customerConfigPath);
        DataState.audioWarmupFlag = 0;
        DataState.chipReadyFlag = 0;
        DataState.settleDelayMs = 3000;
        // The map path takes the image chip from "image_ic", while the file path uses the Chip's
        // product code instead.
        if (configLoaded && customerConfigMap != null) {
            loadDvd(customerConfigMap.get("dvd"));
            loadAudio(customerConfigMap.get("audio_ic"));
            if (!DeviceManager.getInstance().isEnabled()) {
                loadImage(customerConfigMap.get("image_ic"));
            }
            loadBluetooth(customerConfigMap.get("bluetooth_type"));
        } else {
            loadDvd(configure.getProperty(Configure.Key.DVD_MODULE.value, "").trim());
            loadAudio(configure.getProperty(Configure.Key.AUDIO_MODULE.value, "").trim());
            if (!DeviceManager.getInstance().isEnabled()) {
                loadImage(((Chip) ModelConfig.moduleImpl).getProductCode());
            }
            loadBluetooth(configure.getProperty(Configure.Key.BLUETOOTH_MODULE.value, "").trim());
        }
        // `KEEP_SERVICES` may hold inline JSON or a path ending in ".json". If that file is
        // missing, the path text is kept as is, and `loadServices()` logs the JSON error for it.
        this.keepServices = configure.getProperty(Configure.Key.KEEP_SERVICES.value, "");
        if (this.keepServices.endsWith(".json")) {
            File file = new File(this.keepServices);
            if (file.exists() && file.isFile())
                this.keepServices = FileUtils2.readTextFile(file.getPath(), "");
        }
        // Read here but applied only when `onBootReady()` calls `startJsonServices()`.
        this.disablePackages = configure.getProperty(Configure.Key.DISABLE_PACKAGES.value, "");
        BtController.loadSteerConfig();
    }

    /**
     * Selects the sound module by audio chip name; see the cases below.
     */
    public void loadAudio(String paramString) {
        Log.e("module", "===================loadAudio type :  " + paramString);
        // Null, empty or "AUTO" resolves `ro.sys.audio_ic`, then `persist.sys.syu.audio` (default
        // "default", with "NONE" read as "default"). A name that `FeatureFlags` rejects becomes
        // "default", and the method re-enters with the result.
        if (paramString == null || paramString.isEmpty() || "AUTO".equalsIgnoreCase(paramString)) {
            String ic = SystemProperties.get("ro.sys.audio_ic", "");
            Log.e("module", "===================loadAudio force set type :  " + paramString);
            if (ic.isEmpty()) {
                ic = SystemProperties.get("persist.sys.syu.audio", "default");
                if ("NONE".equals(ic)) {
                    ic = "default";
                }
            }
            loadAudio(FeatureFlags.getInstance().isAudioEnabled(ic) ? ic : "default");
            return;
        }
        // Any name other than "default" binds `AppState.deviceLink` to the Chip's I2C bus for that
        // name, even a name matched by no branch below.
        if (!"default".equalsIgnoreCase(paramString)) {
            String i2c = ((Chip) ModelConfig.moduleImpl).getI2cBus(paramString);
            AppState.deviceLink.setDevice(i2c);
        }
        // Maps names (ignoring case) to sound modules: du561 12; 7738 15 in camera mode 11, else
        // 13; 7738FC 14; 7602 7; 7604 11; 7739 16; 32107 6; default 4; 3702 1; 2313 8; 8288 2;
        // 7729 9; 32107S 10; du561n 18 in camera mode 8, else 17. An unknown name switches
        // nothing.
        if ("du561".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(12);
        }  else if ("7738".equalsIgnoreCase(paramString)) {
            if (CameraModeHelper.isModeEquals(11)) {
                SoundManager.switchSoundModule(15);
            } else {
                SoundManager.switchSoundModule(13);
            }
        } else if ("7738FC".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(14);
        } else if ("7602".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(7);
        } else if ("7604".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(11);
        } else if ("7739".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(16);
        } else if ("32107".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(6);
        } else if ("default".equalsIgnoreCase(paramString)) {
            SoundManager.switchSoundModule(4);
            // "default" also switches audio to IIS, except in camera mode group 54 or mode 59,
            // where it switches back.
            switchAudioToIis((CameraModeHelper.isModeInGroup54() || CameraModeHelper.isMode59()) ? false : true);
        }else if("3702".equalsIgnoreCase(paramString)){
            SoundManager.switchSoundModule(1);
        }else if("2313".equalsIgnoreCase(paramString)){
            SoundManager.switchSoundModule(8);
        }else if("8288".equalsIgnoreCase(paramString)){
            SoundManager.switchSoundModule(2);
        }else if("7729".equalsIgnoreCase(paramString)){
            SoundManager.switchSoundModule(9);
        }else if("32107S".equalsIgnoreCase(paramString)){
            SoundManager.switchSoundModule(10);
        }else if("du561n".equalsIgnoreCase(paramString)){
            if (CameraModeHelper.isModeEquals( 8)) {
                SoundManager.switchSoundModule(18);
            } else {
                SoundManager.switchSoundModule( 17);
            }
        }
        // Channel routing is applied to whatever `AudioDevice` exists after the switch, including
        // one kept from before when the name matched nothing.
        AudioDevice audio = AudioDevice.getInstance();
        if (audio != null)
            applyAudioChannels(audio);
    }

    /**
     * Returns true only when the chip is enabled, the mode name is neither "NOR" nor "BUG", and
     * `DataImage` does not contain it. Otherwise it sends MCU message `{1, 0, 52}` and returns
     * false. `DataImage` is read only when the earlier checks pass, and it must then be non-null.
     */
    public boolean checkDeviceAllowed(String DataImage){
        int i = 0;
        if(isChipEnabled() && !"NOR".equals(ModeState.modeName) && !"BUG".equals(ModeState.modeName) && !DataImage.contains(ModeState.modeName)){
            i = 1;
        }
        if (i == 0) {
            SerialDeviceSetup.sendMcuData(1,0,52);
        }
        return i != 0;
    }

    public void setupBrightness(int[] dayTab, int[] nightTab) {
        if (!(SystemUtil.hasIndex(dayTab, 2) && SystemUtil.hasIndex(dayTab, 2)))
            return;
        // When `ro.syu.brightLevelOfDay` parses to an array with index 2, both tables come from
        // the day and night properties; otherwise the arguments are used.
        int[] props = SystemUtil.parseIntArray(SystemUtil.getStringProperty("ro.syu.brightLevelOfDay", ""));
        int[] propsNight = SystemUtil.parseIntArray(SystemUtil.getStringProperty("ro.syu.brightLevelOfNight", ""));
        DataState.dayBrightness = SystemUtil.hasIndex(props, 2) ? props : dayTab;
        DataState.nightBrightness = SystemUtil.hasIndex(props, 2) ? propsNight : nightTab;
        DataState.brightnessCallback = new TaskCallback() {
            @Override
            public boolean onResult(int integer, int[] ints, float[] floats, String[] strs, Object extra) {
                // Only result code -3 recomputes brightness; every other code returns true and
                // changes nothing.
                switch (integer) {
                    default:
                        return true;
                    case -3:
                        break;
                }
                int[] table = (DataState.dayNightMode == 0) ? DataState.dayBrightness : DataState.nightBrightness;
                int i = (table == null) ? 0 : table.length;
                if (i == 0) return true;
                // With `r` from `indexOfFirstGreater`, the entry used is `(len + r - 1) % len`,
                // which wraps to the last entry when `r` is 0. For example, with table `{0, 40,
                // 80, 120}`, `r` = 2 gives (4 + 2 - 1) % 4 = 1, entry 40; `r` = 0 gives 3, entry
                // 120.
                int index = i + BrightnessController.indexOfFirstGreater(table, DataState.brightnessLevel) - 1;
                int i1 = index % i;
                // With `brightnessSwitch` 1 and a table that starts at 0, brightness mode 0 is set
                // and no level is written.
                if (DataState.brightnessSwitch == 1 && table[0] == 0) {
                    MainControl.setBrightnessMode(0);
                } else {
                    int clamp = IntClamp.clamp(table[i1], 0, DataState.brightnessMax);
                    // A clamped value of 0 sets brightness mode 1, waits 200 ms, then writes the
                    // table's last entry (clamped to `brightnessMax`) instead of zero.
                    if (clamp == 0) {
                        MainControl.setBrightnessMode(1);
                        SystemController.sleepQuietly(200L);
                        MainControl.setBrightness(IntClamp.clamp(table[i - 1], 0, DataState.brightnessMax));
                    } else {
                        MainControl.setBrightness(clamp);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Chip code 7 gives pin 2; codes 5, 9, 10 and 13 give 12; any other code, including 0 before
     * `onChipChanged()`, gives -1.
     */
    public int getGpioPin() {
        if (chipType == 7)
            return 2;
        if (chipType == 9 || chipType == 13 || chipType == 10)
            return 12;
        if (this.chipType == 5)
            return 12;
        return -1;
    }

    /**
     * Only Bluetooth types 2, 4, 6 and 7 drive a GPIO line from phone state; any other type
     * returns without registering a task.
     */
    public void applyBluetoothGpio() {
        boolean supportOut = false;
        String boradTag = SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0");
        if (boradTag.equals("2") ||
                boradTag.equals("4") ||
                boradTag.equals("6") ||
                boradTag.equals("7")) {
            supportOut = true;
        }
        if (!supportOut) return;
        Runnable gpioTask;
        // Type 2 writes 0 while `multiPhoneFlag` is set or `phoneState` is 5, and 1 otherwise, on
        // every notification.
        if (boradTag.equals("2")) {
            gpioTask = new Runnable() {
                @Override
                public void run() {

                    boolean rs = (BtState.multiPhoneFlag || BtState.phoneState == 5);
                    ToolsJni.cmd_251_Normal_Io_Set(getGpioPin(), rs ? 0 : 1);
                }
            };
        } else {
            // `lastFlag` keeps the last level so the line is written only on a change. Going busy
            // sets mute flag 4 first, then after 200 ms writes 0 and clears the mute. Going idle
            // writes 1 at once. Here a `hfpState` of 1 also counts as busy.
            gpioTask = new Runnable() {
                public int lastFlag = -1;

                @Override
                public void run() {
                    boolean isBusy = BtState.multiPhoneFlag ||
                            BtState.phoneState == 5 ||
                            BtState.hfpState == 1;
                    final int flag = isBusy ? 0 : 1;

                    if (lastFlag != flag) {
                        if (isBusy) {
                            BtController.setMuteFlag(4, true);
                        }

                        final int activeCopy = isBusy ? 1 : 0;
                        final int delay = isBusy ? 200 : 0;

                        RemovableHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final int gpio = getGpioPin();
                                Log.e("AA", "============  gpio : " + gpio + " flag : " + flag);

                                ToolsJni.cmd_251_Normal_Io_Set(gpio, flag);

                                // releases the mute set when the line became busy
                                if (activeCopy == 1) {
                                    BtController.setMuteFlag(4, false);
                                }
                            }
                        }, delay);

                        lastFlag = flag;
                    }
                }
            };
        }
        // The same task is added to the number, phone-state and paired notifiers, so any of those
        // events re-evaluates the line.
        BtNotifiers.numberNotifier.addTask(gpioTask, 0);
        BtNotifiers.phoneStateNotifier.addTask(gpioTask, 0);
        BtNotifiers.pairedNotifier.addTask(gpioTask, 1);
    }

    @Override
    public void sendValues(int integer, int[] ints, float[] floats, String[] strs) {
        // Only code 1000 is handled; all others are ignored. `ints[0]` is the custom EQ index and
        // must be above 8. It is followed by as many values as `getCustomEq(1)` has, and any extra
        // values are dropped. For example, with 10 bands, `{9, b0..b9}` installs table 9 and saves
        // it under key 1009.
        switch (integer) {
            case 1000:
                AudioDevice inst = AudioDevice.getInstance();
                if (inst != null) {
                    int len = inst.getCustomEq(1).length;
                    if (ints != null && ints.length >= len + 1 && ints[0] > 8) {
                        int[] table = Arrays.copyOfRange(ints, 1, len + 1);
                        inst.putCustomEq(ints[0], table);
                        storeValues(1000 + ints[0], table);
                    }
                }
                break;
        }
    }

    /**
     * True while the MCU is on and `EqState.filteredValue` is above 30; `fanTask` then forces the
     * fan on, whatever the temperature.
     */
    public boolean shouldFanAuto() {
        return (DataState.mcuOn == 1 && EqState.filteredValue > 30);
    }

    /**
     * Reloads fan state from the store, with `fanConfig` as defaults: key 1016 for enable
     * (`fanConfig[1]`), 1014 for auto (`fanConfig[0]`) and 1015 for the limits. It applies the
     * enable state, reports auto mode and limits with commands 144 and 145, then posts `fanTask`.
     */
    public void loadFanController() {
        int useFan = this.customerStore.getInt(1016, this.fanConfig[1]);
        // Set directly rather than through `setAutoFan()`, so nothing is written back to key 1014
        // here.
        this.isAutoFanCtrl = (this.customerStore.getInt(1014, this.fanConfig[0]) == 1);
        this.fanTemperatures = loadOrDefault(1015, this.fanTemperatures);
        Log.e("AA", "===========>>> loadFanController isAutoFanCtrl : " + this.isAutoFanCtrl + " last fanEnable : " + useFan);
        setFanEnable((useFan == 1));
        MainControl.sendCommand(144, this.isAutoFanCtrl ? 1 : 0);
        MainControl.sendCommand(145, this.fanTemperatures);
        ModeUtils.postTask(this.fanTask);
    }

    /**
     * No-op when the value is unchanged; otherwise sends command 144 and writes and flushes key
     * 1014.
     */
    public void setAutoFan(boolean value) {
        if (this.isAutoFanCtrl == value) {
            return;
        }
        this.isAutoFanCtrl = value;
        MainControl.sendCommand(144, value ? 1 : 0);
        this.customerStore.putInt2(1014, this.isAutoFanCtrl ? 1 : 0);
        this.customerStore.flushKey(1014);
    }

    /**
     * Ignored without a Chip. `MainControl` and key 1016 are updated only when the value changes,
     * but the Chip's `setFanEnabled` is called every time, so the hardware is driven even when the
     * cached state already matches.
     */
    public void setFanEnable(boolean value) {
        if (!(ModelConfig.moduleImpl instanceof Chip))
            return;
        if (this.isFanEnable != value) {
            Log.e("AA", "===========>>>  isAutoFanCtrl : " + this.isAutoFanCtrl + " last isFanEnable : " + this.isFanEnable + " TO " + value);
            this.isFanEnable = value;
            MainControl.setFanEnable(value ? 1 : 0);
            this.customerStore.putInt2(1016, this.isFanEnable ? 1 : 0);
            this.customerStore.flushKey(1016);
        }
        Chip device = (Chip) ModelConfig.moduleImpl;
        device.setFanEnabled(value);
    }

    /**
     * Writes in place into `fanTemperatures`, so that array must be non-null with at least two
     * elements. Command 145 and key 1015 are sent and saved only on a change.
     */
    public void setFanRange(int min, int max) {
        if (this.fanTemperatures[0] != min || this.fanTemperatures[1] != max) {
            this.fanTemperatures[0] = min;
            this.fanTemperatures[1] = max;
            MainControl.sendCommand(145, min, max);
            storeValues(1015, this.fanTemperatures);
            this.customerStore.flushKey(1015);
        }
    }

    /**
     * Returns the stored array when one exists; otherwise `fallBack`, or null when both are null.
     */
    public int[] loadOrDefault(int fourCCKey, int[] fallBack) {
        int[] stored = this.customerStore.getIntArray(fourCCKey);
        return stored != null || fallBack == null ? stored : fallBack;
    }

    /**
     * Parses a JSON array of package names and calls `setAppEnabled(pkg, 0)` for each one that is
     * enabled. A JSON error prints a stack trace and stops, after the earlier entries were
     * applied.
     */
    public void startJsonServices(String customerServices) {
        if (SystemUtil.isNullOrEmpty(customerServices))
            return;
        try {
            JSONArray jSONArray = new JSONArray(customerServices);
            int j = jSONArray.length();
            for (int i = 0; i < j; i++) {
                String str = jSONArray.getString(i);
                if (AppLauncher.isPackageEnabled(App.getInstance(), str))
                    SystemController.setAppEnabled(str, 0);
            }
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    /**
     * Starts a fixed set of companion apps and services and adds a list of apps that
     * `SoundController` ignores. It then applies `disablePackages` and `keepServices`, which
     * `loadConfig()` fills. If `loadConfig()` has not run, both are empty and only the fixed
     * services are kept.
     */
    public void onBootReady() {
        Log.e("Avery", " ------->> bootReady");
        AppLauncher.launchAppByPackage("com.youzi.customer.service");
        AppLauncher.startMarketPush();
        AppLauncher.restartWidgetServices();
        AppLauncher.launchMusicWidget();
        AppLauncher.startDvrRecording();
        AppLauncher.startVoiceService();
        AppLauncher.startTxzService();
        AppLauncher.startAirService();
        AppLauncher.doNothingAlso();
        AppLauncher.startCardvrService();
        AppLauncher.launchMirror();
        AppLauncher.restartAssistantService();
        AppLauncher.launchDeviceHelper();
        AppLauncher.startServiceByPackage("intent.action.mapgoo.data.sync", "com.mapgoo.diruite");
        AppLauncher.startServiceByPackage("txz.action.START_SMART_ADAPTER", "com.txznet.smartadapter");
        AppLauncher.startServiceByPackage("com.synmoon.carkit.service.StartUvcService", "com.synmoon.carkit");
        AppLauncher.startServiceByPackage("com.ankai.binddvr.IDvrService", "com.ankai.ardvr");
        AppLauncher.startServiceByPackage("com.ap.carlife.RecordService", "com.ap.carlife");
        AppLauncher.startServiceByPackage("com.hiworld.customer.service.HiworldService", "com.hiworld.customer.service");
        AppLauncher.startServiceByPackage("com.tmps.TpmsService", "com.syt.tmps");
        AppLauncher.startServiceComponent("com.syt.tmps", "com.syt.tmps.TpmsService");

        SoundController soundcontroller = SoundController.getInstance();
        soundcontroller.addIgnoredApp("com.android.bluetooth");
        BusKtv.getInstance().register(App.getInstance());
        if (AppLauncher.isPackageEnabled(App.getInstance(), "com.ankai.cardvr"))
            soundcontroller.addIgnoredApp("com.ankai.cardvr");
        soundcontroller.addIgnoredApp("com.williexing.android.apps.xcdvr1");
        soundcontroller.addIgnoredApp("com.maitianiot.rl.carsetapp");
        soundcontroller.addIgnoredApp("com.maitianiot.rl.carservice");
        soundcontroller.addIgnoredApp("/system/bin/CarplayService");
        soundcontroller.addIgnoredApp("com.valdetra.carlink");
        // Polls `syu.imageic.inited` every 500 ms until it reads "1", then keeps a camera package
        // alive and starts it if that package is enabled; removing its own callback first avoids
        // duplicate posts.
        RemovableHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                RemovableHandler.getInstance().removeCallbacks(this);
                if (!SystemUtil.getStringProperty("syu.imageic.inited", "0").equals("1")) {
                    RemovableHandler.getInstance().postDelayed(this, 500L);
                } else if (SystemController.isAppEnabled( "com.valdetra.fourcamera2")) {
                    ServiceKeeper.keepAlive(true, "com.valdetra.fourcamera2", "com.valdetra.fourcamera");
                    AppLauncher.startServiceByPackage("com.valdetra.fourcamera", "com.valdetra.fourcamera2");
                }
            }
        }, 500L);
        AppLauncher.sendBroadcastToPackage("com.example.clxycontrolservice.check", "com.example.clxycontrolservice");
        AppLauncher.startServiceComponent("com.fvsm.camera", "com.fvsm.camera.service.ForegroundService");
        startJsonServices(this.disablePackages);
        loadServices(this.keepServices);
        AppLauncher.enableGestureService();
        CarlinkManager.getInstance().setSessionActive(Configure.Property.MD_SHARE_VOICE_KEY.getBoolean(false));
    }

    public boolean isAudioSwitched() {
        return this.audioSwitchedToIis;
    }

    /**
     * No-op when the state is unchanged. If `AudioManager` has `setAudioSwitch2iis`, that method
     * is called with the inverted flag, so true sends false. Otherwise device type 8 is reported
     * connected (1) or disconnected (0) through `setWiredDeviceConnectionState`. A sound refresh
     * is scheduled either way.
     */
    public void switchAudioToIis(boolean switched) {
        if (this.audioSwitchedToIis == switched)
            return;
        this.audioSwitchedToIis = switched;
        if (ReflectUtil.findMethod(AudioManager.class.getName(), "setAudioSwitch2iis", new Class[]{boolean.class}) != null) {
            ReflectUtil.invokeMethod(AudioManager.class.getName(), SystemServices.getAudioManager(), "setAudioSwitch2iis", new Class[]{boolean.class}, Boolean.valueOf(switched ? false : true));
        } else {
            ReflectUtil.invokeMethod(AudioManager.class
                            .getName(), SystemServices.getAudioManager(), "setWiredDeviceConnectionState", new Class[]{int.class, int.class, String.class,
                            String.class
                    }, new Object[]{Integer.valueOf(8), Integer.valueOf((switched ? 1 : 0)), "", ""
                    }

            );
        }
        SoundManager.scheduleRefresh();
    }

    /**
     * Null state is ignored, and only device type 8 is changed. Model 70 sets channel 5 to 3 and,
     * with `S869_AUX_IN_BACK`, channel 2 to 1, as `applyImageRoute()` does. Chip id 2 then sets 16
     * to 3, and chip id 1 sets 15 to 1.
     */
    @Override
    public void onImageDeviceReady(ImageDeviceState paramTaskListener) {
        if (paramTaskListener == null) {
            return;
        }
        if (paramTaskListener.deviceType == 8) {
            if (ModelConfig.isModel(70)) {
                paramTaskListener.setChannelValue(5, 3);
                if (Configure.Property.S869_AUX_IN_BACK.getBoolean(false)) {
                    paramTaskListener.setChannelValue(2, 1);
                }
            }
            if (paramTaskListener.chipId == 2) {
                paramTaskListener.setChannelValue(16, 3);
            } else if (paramTaskListener.chipId == 1) {
                paramTaskListener.setChannelValue(15, 1);
            }
        }
    }
}
