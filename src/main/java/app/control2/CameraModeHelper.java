package app.control2;

import android.os.SystemProperties;
import android.text.TextUtils;

import app.App;

import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.sound.SoundManager;
import app.core.SystemController;
import app.device.DeviceState;
import emitter.ModeSwitcher;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import sensor.SettingsSender;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.SystemUtil;
import app.util.TickTimer;
import app.lorbetec.DeviceSwitcher;

/**
 * Static helpers keyed on the chip code and model id held by ModelConfig, and on the camera360
 * system properties.
 */
public class CameraModeHelper {


    /**
     * Runs on the 100 ms tick timer. To remove it later, pass the same Runnable instance to
     * removeFromPrimary.
     */
    public static void postToPrimary(Runnable task) {
        TickTimer.tick100Ms.addTask(task);
    }

    /**
     * Compares the chip code from ModelConfig, not the camera mode property.
     */
    public static boolean isModeAtMost(int chipMax) {
        return ModelConfig.getChipCode() <= chipMax;
    }

    /**
     * All three AVM packages always get the same state: 1 when enabled, 0 when not.
     */
    public static void setAvmEnabled(boolean enabled) {
        int state = enabled ? 1 : 0;
        SystemController.setAppEnabled("com.valdetra.fourcamera2", state);
        SystemController.setAppEnabled("com.ivicar.avm", state);
        SystemController.setAppEnabled("com.baony.avm360", state);
    }

    /**
     * Runs on the 1000 ms tick timer. To remove it later, pass the same instance to
     * removeFromSecondary.
     */
    public static void postToSecondary(Runnable task) {
        TickTimer.tick1000Ms.addTask(task);
    }

    public static boolean isModeAtLeast(int chipMin) {
        return ModelConfig.getChipCode() >= chipMin;
    }

    /**
     * Returns 0 when persist.syu.camera360 is unset. isMode2, isMode4 and isMode5 all test this
     * value.
     */
    public static int getCameraMode() {
        return SystemUtil.getIntProperty("persist.syu.camera360", 0);
    }

    /**
     * True as soon as any one of the three AVM packages is reported enabled.
     */
    public static boolean isAvmAppInstalled() {
        return AppLauncher.isPackageEnabled(App.getInstance(), "com.valdetra.fourcamera2") || AppLauncher.isPackageEnabled(App.getInstance(), "com.ivicar.avm")
                || AppLauncher.isPackageEnabled(App.getInstance(), "com.baony.avm360");
    }

    /**
     * The current handler is stopped before it is replaced, so its tasks end before the new one
     * starts. moduleImpl must not be null on entry. Run this after configurePlatform, because it
     * reads the chip code.
     */
    public static void initModeHandler() {
        ModelConfig.moduleImpl.stop();
        switch (ModelConfig.getChipCode()) {
            case 3:
                ModelConfig.moduleImpl = new VehicleController();
                break;
            case 4:
                ModelConfig.moduleImpl = new SystemStateController();
                break;
            case 5:
                ModelConfig.moduleImpl = new PrintModule();
                break;
            case 6:
                ModelConfig.moduleImpl = new ReverseController();
                break;
            case 7:
                ModelConfig.moduleImpl = new Ch7026Chip();
                break;
            case 8:
                ModelConfig.moduleImpl = new SystemTuner();
                break;
            case 9:
                ModelConfig.moduleImpl = new CarplayChipHandler();
                break;
            case 10:
                ModelConfig.moduleImpl = new HeadsetScreenChip();
                break;
            case 11:
                ModelConfig.moduleImpl = new CameraChipConfig();
                break;
            case 12:
                ModelConfig.moduleImpl = new VideoBoardDevice();
                break;
            case 13:
                ModelConfig.moduleImpl = new Tp2815Tuner();
                break;
            // Chip codes 1 and 2, and any code outside 3..13, get the no-op handler, so moduleImpl
            // is never left null.
            default:
                ModelConfig.moduleImpl = new ModeHandler.NoOpModeHandler();
                break;
        }
        ModelConfig.moduleImpl.start();
    }

    /**
     * Levels and delay are reset for every model. Only model 38 (platform 6026, chip 6) gets the
     * serial device setup.
     */
    public static void applyMode38Settings() {
        DataState.levelA = 50;
        DataState.levelB = 50;
        DataState.delayMs = 3000;
        if (ModelConfig.getModelId() == 38) {
            DataState.channelLevels[3] = 0x06;
            EqTables.resetBankB();
            EqTables.loadLookupA();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS4");
            DeviceSwitcher.setDeviceType(4);
        }
    }

    /**
     * Every caller gets levels 50/50 and a 3000 ms delay. Device setup happens only for models 17,
     * 25, 26, 27 and 39.
     */
    public static void applyInputMode17Group() {
        DataState.levelA = 50;
        DataState.levelB = 50;
        DataState.delayMs = 3000;
        if (ModelConfig.getModelId() == 17 || ModelConfig.getModelId() == 25 || ModelConfig.getModelId() == 26 || ModelConfig.getModelId() == 27) {
            // Models 26 and 27 (platforms 802 and 803) lower the seventh; 17 and 25 raise it.
            if (ModelConfig.getModelId() == 26 || ModelConfig.getModelId() == 27) {
                MixerControl.lowerSeventh();
            } else {
                MixerControl.raiseSeventh();
            }
            SerialDeviceSetup.selectI2cPort();
            // Video IC 6 forces device type 8 in both branches, overriding that branch's own type.
            if (SystemProperties.getInt("ro.fyt.m_VideoIC", 0) == 6) {
                DeviceSwitcher.setDeviceType(8);
            } else {
                DeviceSwitcher.setDeviceType(5);
            }
            MainControl.refreshState();
            AppState.eventBus.openDevice("/dev/sound_spectrogram");
            SettingsSender.setSensorType(2);
        } else if (ModelConfig.getModelId() == 39) {
            SoundManager.switchSoundModule(4);
            if (SystemProperties.getInt("ro.fyt.m_VideoIC", 0) == 6) {
                DeviceSwitcher.setDeviceType(8);
            } else {
                DeviceSwitcher.setDeviceType(6);
            }
            MainControl.refreshState();
        }
    }

    /**
     * Unlike the other apply methods, levels start at 0 here, not 50.
     */
    public static void applyInputModeOthers() {
        DataState.levelA = 0;
        DataState.levelB = 0;
        DataState.delayMs = 3000;
        // Model 9 always opens the /dev/snd path, whatever the SDK level.
        if (ModelConfig.getModelId() == 9) {
            ModeSwitcher.setMode(1);
            SoundManager.switchSoundModule(4);
            DeviceSwitcher.setDeviceType(1);
            AppState.eventBus.openDevice("/dev/snd/sound_spectrogram");
        } else if (ModelConfig.getModelId() == 8 || ModelConfig.getModelId() == 11 || ModelConfig.getModelId() == 16
                || ModelConfig.getModelId() == 14 || ModelConfig.getModelId() == 15 || ModelConfig.getModelId() == 18
                || ModelConfig.getModelId() == 19 || ModelConfig.getModelId() == 20 || ModelConfig.getModelId() == 21 || ModelConfig.getModelId() == 22
                || ModelConfig.getModelId() == 23 || ModelConfig.getModelId() == 28 || ModelConfig.getModelId() == 29 || ModelConfig.getModelId() == 30
                || ModelConfig.getModelId() == 31 || ModelConfig.getModelId() == 32 || ModelConfig.getModelId() == 33 || ModelConfig.getModelId() == 34
                || ModelConfig.getModelId() == 35 || ModelConfig.getModelId() == 36 || ModelConfig.getModelId() == 37) {
            // These are the 800, 801, 804 and 805 platforms and their S variants. They lower the
            // seventh; the rest of the group raises it.
            if (ModelConfig.getModelId() == 22 || ModelConfig.getModelId() == 23 || ModelConfig.getModelId() == 28 || ModelConfig.getModelId() == 29
                    || ModelConfig.getModelId() == 34 || ModelConfig.getModelId() == 35 || ModelConfig.getModelId() == 36 || ModelConfig.getModelId() == 37) {
                MixerControl.lowerSeventhAgain();
            } else {
                MixerControl.raiseSeventhAgain();
            }
            SerialDeviceSetup.selectI2cPort();
            applyVideoIcSettings();
            // SDK 23 devices expose the spectrogram node directly under /dev. Every other SDK
            // value, including an unset one, uses /dev/snd.
            if (SystemProperties.getInt("ro.build.version.sdk", 0) == 23) {
                AppState.eventBus.openDevice("/dev/sound_spectrogram");
            } else {
                AppState.eventBus.openDevice("/dev/snd/sound_spectrogram");
            }
            if (ModelConfig.getModelId() == 11) {
                // Only model 11 overrides channel 7, and only after the device type is chosen.
                DataState.channelLevels[7] = 0x16;
            }
        } else if (ModelConfig.getModelId() == 10) {
            EqTables.activateBanks();
            EqTables.resetLookup();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS1");
            DeviceSwitcher.setDeviceType(4);
        } else if (ModelConfig.getModelId() == 12 || ModelConfig.getModelId() == 13) {
            EqTables.activateBanks();
            EqTables.loadLookupA();
            SerialDeviceSetup.setupSphe8288Device("/dev/ttyS1");
            DeviceSwitcher.setDeviceType(4);
        } else if (ModelConfig.getModelId() == 24) {
            SoundManager.switchSoundModule(4);
            applyVideoIcSettings();
        }
    }

    /**
     * Camera modes 1 and 5 count as 360, and so does a true sys.syu.camera360. Modes 2 and 4 do
     * not.
     */
    public static boolean isCamera360Enabled() {
        return getCameraMode() == 1 || SystemUtil.getBooleanProperty("sys.syu.camera360", false) || isMode5();
    }

    public static boolean isModeEquals(int chipCode) {
        return ModelConfig.getChipCode() == chipCode;
    }

    public static boolean isMode4() {
        return getCameraMode() == 4;
    }

    public static boolean isMode2() {
        return getCameraMode() == 2;
    }

    public static boolean isMode59() {
        return ModelConfig.getModelId() == 59;
    }

    /**
     * Tests model ids, not the chip code or the camera mode.
     */
    public static boolean isModeInGroup54() {
        int i = ModelConfig.getModelId();
        return i == 54 || i == 55 || i == 57;
    }

    public static boolean isMode5() {
        return getCameraMode() == 5;
    }

    /**
     * Chip codes 5, 7 to 11, and 13. Chips 6 and 12 are excluded.
     */
    public static boolean isModeInSet() {
        int mode = ModelConfig.getChipCode();
        return mode == 5 || mode == 7 || mode == 8 || mode == 9 || mode == 10 || mode == 11 || mode == 13;
    }

    /**
     * The mapping is not the identity: 1 maps to 1, but 2 maps to 0 and 4 maps to 5. An unset
     * property (0) and unknown values both give type 2.
     */
    public static void applyVideoIcSettings() {
        switch (SystemProperties.getInt("ro.fyt.m_VideoIC", 0)) {
            case 0:
                DeviceSwitcher.setDeviceType(2);
                break;
            case 1:
                DeviceSwitcher.setDeviceType(1);
                break;
            case 2:
                DeviceSwitcher.setDeviceType(0);
                break;
            case 3:
                DeviceSwitcher.setDeviceType(3);
                break;
            case 4:
                DeviceSwitcher.setDeviceType(5);
                break;
            case 5:
                DeviceSwitcher.setDeviceType(6);
                break;
            case 6:
                DeviceSwitcher.setDeviceType(8);
                break;
            default:
                DeviceSwitcher.setDeviceType(2);
                break;
        }
    }


    public static void removeFromPrimary(Runnable task) {
        TickTimer.tick100Ms.removeTask(task);
    }

    public static void removeFromSecondary(Runnable task) {
        TickTimer.tick1000Ms.removeTask(task);
    }

    // Maps a platform id to chip and model codes; the system property wins unless ignoreSysProp is set.
    public static void configurePlatform(String m6_platform, boolean ignoreSysProp) {
        // ro.fyt.platform takes priority. Only when it is empty is sys.fyt.platform read, and that
        // falls back to the argument.
        String m6 = SystemProperties.get("ro.fyt.platform", "");
        if (TextUtils.isEmpty(m6)) {
            m6 = SystemProperties.get("sys.fyt.platform", m6_platform);
        }
        // With ignoreSysProp set, or with both properties empty, the argument id is used
        // unchanged.
        if (!TextUtils.isEmpty(m6) && !ignoreSysProp) {
            m6_platform = m6;
        }
        // Matching is exact and case-sensitive. An id with no match leaves chip and model codes as
        // they were; no default is applied.
        if ("5002".equals(m6_platform)) {
            // Chip code 1 has no case in initModeHandler, so these platforms run the no-op
            // handler.
            ModelConfig.setChipCode(1);
            ModelConfig.setModelCode(1);
        } else if ("5005".equals(m6_platform)) {
            ModelConfig.setChipCode(1);
            ModelConfig.setModelCode(3);
        } else if ("5006".equals(m6_platform)) {
            ModelConfig.setChipCode(3);
            ModelConfig.setModelCode(4);
        } else if ("5008".equals(m6_platform)) {
            ModelConfig.setChipCode(3);
            ModelConfig.setModelCode(6);
        } else if ("5009".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(8);
        } else if ("6006".equals(m6_platform)) {
            ModelConfig.setChipCode(3);
            ModelConfig.setModelCode(7);
        } else if ("2009".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(9);
        } else if ("5011".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(10);
        } else if ("6021".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(11);
        } else if ("6023".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(12);
        } else if ("6022".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(16);
        } else if ("6011".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(14);
        } else if ("6012".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(15);
        } else if ("6013".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(13);
        } else if ("6025".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(17);
        } else if ("6121".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(18);
        } else if ("6122".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(19);
        } else if ("6111".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(20);
        } else if ("6112".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(21);
        } else if ("800".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(22);
        } else if ("801".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(23);
        } else if ("6321".equals(m6_platform)) {
            // Platforms 6321 and 6322 set the same feature and EQ flags plus inputMode. No other
            // branch clears them, so they stay set if this runs again with another id.
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(24);
            DataState.featureA = 1;
            DataState.featureB = 1;
            DataState.featureC = 1;
            EqState.flagSlotD = 1;
            EqState.flagSlotB = 1;
            EqState.flagSlotC = 1;
            EqState.tickCount = 1;
            EqState.flagSlotA = 1;
            EqState.flagSlotE = 1;
            EqState.flagSlotF = 1;
            EqState.flagSlotG = 1;
            EqState.flagSlotH = 1;
            DataState.featureD = 1;
            DataState.featureE = 1;
            DataState.featureF = 1;
            DeviceState.inputMode = 1;
        } else if ("6015".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(25);
        } else if ("802".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(26);
        } else if ("803".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(27);
        } else if ("804".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(28);
        } else if ("805".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(29);
        } else if ("6112S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(30);
        } else if ("6121S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(31);
        } else if ("6111S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(32);
        } else if ("6122S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(33);
        } else if ("800S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(34);
        } else if ("801S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(35);
        } else if ("804S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(36);
        } else if ("805S".equals(m6_platform)) {
            ModelConfig.setChipCode(4);
            ModelConfig.setModelCode(37);
        } else if ("6026".equals(m6_platform)) {
            // Model 38 is the one applyMode38Settings handles, and chip 6 selects
            // ReverseController.
            ModelConfig.setChipCode(6);
            ModelConfig.setModelCode(38);
        } else if ("6322".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(39);
            DataState.featureA = 1;
            DataState.featureB = 1;
            DataState.featureC = 1;
            EqState.flagSlotD = 1;
            EqState.flagSlotB = 1;
            EqState.flagSlotC = 1;
            EqState.tickCount = 1;
            EqState.flagSlotA = 1;
            EqState.flagSlotE = 1;
            EqState.flagSlotF = 1;
            EqState.flagSlotG = 1;
            EqState.flagSlotH = 1;
            DataState.featureD = 1;
            DataState.featureE = 1;
            DataState.featureF = 1;
            DeviceState.inputMode = 1;
        } else if ("6521".equals(m6_platform)) {
            ModelConfig.setChipCode(7);
            ModelConfig.setModelCode(40);
        } else if ("6523".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(41);
        } else if ("808".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(42);
        } else if ("6522".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(43);
        } else if ("812".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(44);
        } else if ("809".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(45);
        } else if ("816".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(46);
        } else if ("815".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(63);
        } else if ("817".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(47);
        } else if ("818".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(48);
        } else if ("855".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(58);
        } else if ("hj8141".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(53);
        } else if ("6314".equals(m6_platform)) {
            ModelConfig.setChipCode(7);
            ModelConfig.setModelCode(49);
        } else if ("3003".equals(m6_platform)) {
            ModelConfig.setChipCode(5);
            ModelConfig.setModelCode(50);
        } else if ("6315".equals(m6_platform)) {
            ModelConfig.setChipCode(9);
            ModelConfig.setModelCode(51);
        } else if ("6312".equals(m6_platform)) {
            ModelConfig.setChipCode(9);
            ModelConfig.setModelCode(52);
        } else if ("6316".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(53);
        } else if ("601".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(54);
        } else if ("602".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(55);
        } else if ("CC3P".equals(m6_platform)) {
            ModelConfig.setChipCode(9);
            ModelConfig.setModelCode(56);
        } else if ("603".equals(m6_platform)) {
            ModelConfig.setChipCode(9);
            ModelConfig.setModelCode(57);
        } else if ("862".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(59);
        } else if ("863".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(64);
        } else if ("813".equals(m6_platform)) {
            ModelConfig.setChipCode(8);
            ModelConfig.setModelCode(60);
        } else if ("YF_P9".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(61);
            // Only YF_P9 and 867 clear featureG; every other id leaves it untouched.
            DataState.featureG = 0;
        } else if ("6318".equals(m6_platform)) {
            ModelConfig.setChipCode(11);
            ModelConfig.setModelCode(62);
        } else if ("823".equals(m6_platform)) {
            // Chip 12 (platforms 823 and 865) selects VideoBoardDevice in initModeHandler.
            ModelConfig.setChipCode(12);
            ModelConfig.setModelCode(65);
        } else if ("825".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(66);
        } else if ("829".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(71);
        } else if ("865".equals(m6_platform)) {
            ModelConfig.setChipCode(12);
            ModelConfig.setModelCode(67);
        } else if ("867".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(68);
            DataState.featureG = 0;
        } else if ("6319".equals(m6_platform)) {
            ModelConfig.setChipCode(13);
            ModelConfig.setModelCode(69);
        } else if ("869".equals(m6_platform)) {
            ModelConfig.setChipCode(10);
            ModelConfig.setModelCode(70);
        }
    }

}
