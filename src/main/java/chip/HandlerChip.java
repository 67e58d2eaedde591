/*
 * Sets up and queries the head unit's chip and model through DataChip's static codes.
 * configurePlatform runs first: it picks a platform id from system properties or its argument and
 * stores the matching chip and model codes, plus fixed flags for a few ids. initModeHandler then
 * swaps DataChip.sChip for the handler that matches the chip code. initPX5, applyInputMode17Group
 * and initSofia set brightness minimums, the app delay and the sound, video and device paths for
 * the model code. The remaining methods are predicates on the chip code, the model code or the
 * camera360 properties, plus helpers that add and remove tick tasks.
 */
package chip;

import android.os.SystemProperties;
import android.text.TextUtils;

import app.App;

import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.sound.HandlerSound;
import app.ToolkitApp;
import module.dvr.DataDvr;
import module.emitter.HandlerEmitter;
import dev.DataDev;
import dev.ToolkitDev;
import module.gsensor.HandlerGSensor;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.Utils;
import util.Tick;
import module.video.HandlerVideo;
import app.control2.CameraChipConfig;
import app.control2.CanDriver;
import app.control2.CarplayChipHandler;
import app.control2.Ch7026Chip;
import app.control2.HeadsetScreenChip;
import app.control2.ModeHandler;
import app.control2.ReverseController;
import app.control2.Tp2815Tuner;
import app.control2.VehicleController;
import app.control2.VideoBoardDevice;

/**
 * Static helpers keyed on the chip code and model id held by DataChip, and on the camera360
 * system properties.
 */
public class HandlerChip {


    /**
     * Runs on the 100 ms tick timer. To remove it later, pass the same Runnable instance to
     * removeFromPrimary.
     */
    public static void postToPrimary(Runnable task) {
        Tick.$100MS.addTick(task);
    }

    /**
     * Compares the chip code from DataChip, not the camera mode property.
     */
    public static boolean beforeChip(int chipMax) {
        // Inclusive upper bound: with chip 4, beforeChip(4) and fromChip(4) are both true, and
        // with chip 3, fromChip(4) is false.
        return DataChip.getChipId() <= chipMax;
    }

    /**
     * All three AVM packages always get the same state: 1 when enabled, 0 when not.
     */
    public static void setAvmEnabled(boolean enabled) {
        // Each of the three packages gets its own ToolkitApp call; nothing here checks whether a
        // package is installed first.
        int state = enabled ? 1 : 0;
        ToolkitApp.appEnable("com.valdetra.fourcamera2", state);
        ToolkitApp.appEnable("com.ivicar.avm", state);
        ToolkitApp.appEnable("com.baony.avm360", state);
    }

    /**
     * Runs on the 1000 ms tick timer. To remove it later, pass the same instance to
     * removeFromSecondary.
     */
    public static void postToSecondary(Runnable task) {
        Tick.$1S.addTick(task);
    }

    public static boolean fromChip(int chipMin) {
        // Inclusive lower bound, the counterpart of beforeChip.
        return DataChip.getChipId() >= chipMin;
    }

    /**
     * Returns 0 when persist.syu.camera360 is unset. isMode2, isMode4 and isSixCamera all test this
     * value.
     */
    public static int getCameraPlatform() {
        return Utils.getPropForInt("persist.syu.camera360", 0);
    }

    /**
     * True as soon as any one of the three AVM packages is reported enabled.
     */
    public static boolean has360() {
        // The test is JumpPage.isInstalled, so it reflects installation and reads no state written
        // by setAvmEnabled.
        return JumpPage.isInstalled(App.getInstance(), "com.valdetra.fourcamera2") || JumpPage.isInstalled(App.getInstance(), "com.ivicar.avm")
                || JumpPage.isInstalled(App.getInstance(), "com.baony.avm360");
    }

    /**
     * The current handler is stopped before it is replaced, so its tasks end before the new one
     * starts. sChip must not be null on entry. Run this after configurePlatform, because it
     * reads the chip code.
     */
    public static void initModeHandler() {
        DataChip.sChip.stop();
        // Example: platform "5009" sets chip 4, so CanDriver is chosen here.
        switch (DataChip.getChipId()) {
            case 3:
                DataChip.sChip = new VehicleController();
                break;
            case 4:
                DataChip.sChip = new CanDriver();
                break;
            case 5:
                DataChip.sChip = new ChipSG9832();
                break;
            case 6:
                DataChip.sChip = new ReverseController();
                break;
            case 7:
                DataChip.sChip = new Ch7026Chip();
                break;
            case 8:
                DataChip.sChip = new S7731();
                break;
            case 9:
                DataChip.sChip = new CarplayChipHandler();
                break;
            case 10:
                DataChip.sChip = new HeadsetScreenChip();
                break;
            case 11:
                DataChip.sChip = new CameraChipConfig();
                break;
            case 12:
                DataChip.sChip = new VideoBoardDevice();
                break;
            case 13:
                DataChip.sChip = new Tp2815Tuner();
                break;
            // Chip codes 1 and 2, and any code outside 3..13, get the no-op handler, so sChip
            // is never left null.
            default:
                DataChip.sChip = new ModeHandler.NoOpModeHandler();
                break;
        }
        // start() runs on whichever handler was assigned, including the no-op handler.
        DataChip.sChip.start();
    }

    /**
     * Levels and delay are reset for every model. Only model 38 (platform 6026, chip 6) gets the
     * serial device setup.
     */
    public static void initPX5() {
        // These three values are written for every model before the model check, so a later init
        // method can overwrite them.
        DataMain.sBrightDayMin = 50;
        DataMain.sBrightNightMin = 50;
        DataMain.go2AppLastDelay = 3000;
        if (DataChip.getPlatformId() == 38) {
            // Writes index 3, so VIDEO_ID_MAP_PORT must have at least four entries.
            DataMain.VIDEO_ID_MAP_PORT[3] = 0x06;
            CmdSound8288.cfgForPX5();
            CmdSound8288.defVolTable6023();
            ToolkitDev.setupDevDvd8288("/dev/ttyS4");
            HandlerVideo.moduleId(4);
        }
    }

    /**
     * Every caller gets levels 50/50 and a 3000 ms delay. Device setup happens only for models 17,
     * 25, 26, 27 and 39.
     */
    public static void applyInputMode17Group() {
        DataMain.sBrightDayMin = 50;
        DataMain.sBrightNightMin = 50;
        DataMain.go2AppLastDelay = 3000;
        if (DataChip.getPlatformId() == 17 || DataChip.getPlatformId() == 25 || DataChip.getPlatformId() == 26 || DataChip.getPlatformId() == 27) {
            // Models 26 and 27 (platforms 802 and 803) lower the seventh; 17 and 25 raise it.
            if (DataChip.getPlatformId() == 26 || DataChip.getPlatformId() == 27) {
                CmdSound3702.defChannelMapSg802();
            } else {
                CmdSound3702.defChannelMapSg9832();
            }
            // I2C port selection and everything after it runs for all four models, after their
            // channel map is set.
            ToolkitDev.selectI2cPort();
            // Video IC 6 forces device type 8 in both branches, overriding that branch's own type.
            if (SystemProperties.getInt("ro.fyt.m_VideoIC", 0) == 6) {
                HandlerVideo.moduleId(8);
            } else {
                HandlerVideo.moduleId(5);
            }
            // Called with -1 in both branches.
            HandlerMain.handleGpioUpdate(-1);
            DataDev.SPECTRUM.open("/dev/sound_spectrogram");
            HandlerGSensor.moduleId(2);
        } else if (DataChip.getPlatformId() == 39) {
            // Model 39 sets sound module 4 and a video type, with no channel map, I2C selection or
            // spectrogram device.
            HandlerSound.moduleId(4);
            if (SystemProperties.getInt("ro.fyt.m_VideoIC", 0) == 6) {
                HandlerVideo.moduleId(8);
            } else {
                HandlerVideo.moduleId(6);
            }
            HandlerMain.handleGpioUpdate(-1);
        }
    }

    /**
     * Unlike the other apply methods, levels start at 0 here, not 50.
     */
    public static void initSofia() {
        // Model 9 gets these levels and this delay too, before the model branches.
        DataMain.sBrightDayMin = 0;
        DataMain.sBrightNightMin = 0;
        DataMain.go2AppLastDelay = 3000;
        // Model 9 always opens the /dev/snd path, whatever the SDK level.
        if (DataChip.getPlatformId() == 9) {
            HandlerEmitter.moduleId(1);
            HandlerSound.moduleId(4);
            HandlerVideo.moduleId(1);
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        } else if (DataChip.getPlatformId() == 8 || DataChip.getPlatformId() == 11 || DataChip.getPlatformId() == 16
                || DataChip.getPlatformId() == 14 || DataChip.getPlatformId() == 15 || DataChip.getPlatformId() == 18
                || DataChip.getPlatformId() == 19 || DataChip.getPlatformId() == 20 || DataChip.getPlatformId() == 21 || DataChip.getPlatformId() == 22
                || DataChip.getPlatformId() == 23 || DataChip.getPlatformId() == 28 || DataChip.getPlatformId() == 29 || DataChip.getPlatformId() == 30
                || DataChip.getPlatformId() == 31 || DataChip.getPlatformId() == 32 || DataChip.getPlatformId() == 33 || DataChip.getPlatformId() == 34
                || DataChip.getPlatformId() == 35 || DataChip.getPlatformId() == 36 || DataChip.getPlatformId() == 37) {
            // These are the 800, 801, 804 and 805 platforms and their S variants. They lower the
            // seventh; the rest of the group raises it.
            if (DataChip.getPlatformId() == 22 || DataChip.getPlatformId() == 23 || DataChip.getPlatformId() == 28 || DataChip.getPlatformId() == 29
                    || DataChip.getPlatformId() == 34 || DataChip.getPlatformId() == 35 || DataChip.getPlatformId() == 36 || DataChip.getPlatformId() == 37) {
                CmdSound3702.defChannelMapSofia800_801();
            } else {
                CmdSound3702.defChannelMapSofia();
            }
            ToolkitDev.selectI2cPort();
            // The video type comes from the video IC property through applyVideoIcSettings, so
            // property 0 gives type 2.
            applyVideoIcSettings();
            // SDK 23 devices expose the spectrogram node directly under /dev. Every other SDK
            // value, including an unset one, uses /dev/snd.
            if (SystemProperties.getInt("ro.build.version.sdk", 0) == 23) {
                DataDev.SPECTRUM.open("/dev/sound_spectrogram");
            } else {
                DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            }
            if (DataChip.getPlatformId() == 11) {
                // Only model 11 overrides channel 7, and only after the device type is chosen.
                DataMain.VIDEO_ID_MAP_PORT[7] = 0x16;
            }
        } else if (DataChip.getPlatformId() == 10) {
            // Models 10, 12 and 13 share the same setup except the volume table; only model 10
            // uses the 5011 table.
            CmdSound8288.cfgFor5011();
            CmdSound8288.defVolTable5011();
            ToolkitDev.setupDevDvd8288("/dev/ttyS1");
            HandlerVideo.moduleId(4);
        } else if (DataChip.getPlatformId() == 12 || DataChip.getPlatformId() == 13) {
            CmdSound8288.cfgFor5011();
            CmdSound8288.defVolTable6023();
            ToolkitDev.setupDevDvd8288("/dev/ttyS1");
            HandlerVideo.moduleId(4);
        } else if (DataChip.getPlatformId() == 24) {
            // Model 24 has no channel map, I2C selection or spectrogram; it sets only the sound
            // module and the video type.
            HandlerSound.moduleId(4);
            applyVideoIcSettings();
        }
    }

    /**
     * Camera modes 1 and 5 count as 360, and so does a true sys.syu.camera360. Modes 2 and 4 do
     * not.
     */
    public static boolean is360Platform() {
        // Mode 5 counts through isSixCamera. For example, a property value of 2 with
        // sys.syu.camera360 false gives false.
        return getCameraPlatform() == 1 || Utils.getPropForBoolean("sys.syu.camera360", false) || isSixCamera();
    }

    public static boolean isChip(int chipCode) {
        return DataChip.getChipId() == chipCode;
    }

    public static boolean isMode4() {
        return getCameraPlatform() == 4;
    }

    public static boolean isMode2() {
        return getCameraPlatform() == 2;
    }

    public static boolean isMotorcycle() {
        return DataChip.getPlatformId() == 59;
    }

    /**
     * Tests model ids, not the chip code or the camera mode.
     */
    public static boolean isReverseCarplay() {
        int platformId = DataChip.getPlatformId();
        // Platform "601" gives 54, "602" gives 55 and "603" gives 57; all three set true here.
        return platformId == 54 || platformId == 55 || platformId == 57;
    }

    public static boolean isSixCamera() {
        return getCameraPlatform() == 5;
    }

    /**
     * Chip codes 5, 7 to 11, and 13. Chips 6 and 12 are excluded.
     */
    public static boolean isModeInSet() {
        int mode = DataChip.getChipId();
        // Chip 6 comes from platform "6026" and chip 12 from "823" and "865"; all three are
        // outside the set.
        return mode == 5 || mode == 7 || mode == 8 || mode == 9 || mode == 10 || mode == 11 || mode == 13;
    }

    /**
     * The mapping is not the identity: 1 maps to 1, but 2 maps to 0 and 4 maps to 5. An unset
     * property (0) and unknown values both give type 2.
     */
    public static void applyVideoIcSettings() {
        // Property values 5 and 6 give types 6 and 8. applyInputMode17Group repeats the 6-to-8
        // rule inline instead of calling here.
        switch (SystemProperties.getInt("ro.fyt.m_VideoIC", 0)) {
            case 0:
                HandlerVideo.moduleId(2);
                break;
            case 1:
                HandlerVideo.moduleId(1);
                break;
            case 2:
                HandlerVideo.moduleId(0);
                break;
            case 3:
                HandlerVideo.moduleId(3);
                break;
            case 4:
                HandlerVideo.moduleId(5);
                break;
            case 5:
                HandlerVideo.moduleId(6);
                break;
            case 6:
                HandlerVideo.moduleId(8);
                break;
            default:
                HandlerVideo.moduleId(2);
                break;
        }
    }


    public static void removeFromPrimary(Runnable task) {
        // Acts on the 100 ms timer, the one postToPrimary uses.
        Tick.$100MS.removeTick(task);
    }

    public static void removeFromSecondary(Runnable task) {
        // Acts on the 1000 ms timer, the one postToSecondary uses.
        Tick.$1S.removeTick(task);
    }

    // Maps a platform id to chip and model codes; the system property wins unless ignoreSysProp is set.
    public static void configurePlatform(String m6_platform, boolean ignoreSysProp) {
        // ro.fyt.platform takes priority. Only when it is empty is sys.fyt.platform read, and that
        // falls back to the argument.
        String m6 = SystemProperties.get("ro.fyt.platform", "");
        if (TextUtils.isEmpty(m6)) {
            // If ro.fyt.platform is empty and sys.fyt.platform is unset, m6 becomes the argument
            // itself, so the assignment below leaves it unchanged.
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
            DataChip.setChipCode(1);
            DataChip.setModelCode(1);
        } else if ("5005".equals(m6_platform)) {
            DataChip.setChipCode(1);
            DataChip.setModelCode(3);
        } else if ("5006".equals(m6_platform)) {
            // Chip 3 selects VehicleController in initModeHandler.
            DataChip.setChipCode(3);
            DataChip.setModelCode(4);
        } else if ("5008".equals(m6_platform)) {
            DataChip.setChipCode(3);
            DataChip.setModelCode(6);
        } else if ("5009".equals(m6_platform)) {
            // Chip 4 selects CanDriver, and model 8 has platform type 1 and suffix "_90_".
            DataChip.setChipCode(4);
            DataChip.setModelCode(8);
        } else if ("6006".equals(m6_platform)) {
            DataChip.setChipCode(3);
            DataChip.setModelCode(7);
        } else if ("2009".equals(m6_platform)) {
            // Model 9 is the one initSofia gives its separate branch, and getPlatformType reports
            // it as type 3.
            DataChip.setChipCode(4);
            DataChip.setModelCode(9);
        } else if ("5011".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(10);
        } else if ("6021".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(11);
        } else if ("6023".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(12);
        } else if ("6022".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(16);
        } else if ("6011".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(14);
        } else if ("6012".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(15);
        } else if ("6013".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(13);
        } else if ("6025".equals(m6_platform)) {
            // Chip 5 selects ChipSG9832, and model 17 is handled by applyInputMode17Group.
            DataChip.setChipCode(5);
            DataChip.setModelCode(17);
        } else if ("6121".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(18);
        } else if ("6122".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(19);
        } else if ("6111".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(20);
        } else if ("6112".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(21);
        } else if ("800".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(22);
        } else if ("801".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(23);
        } else if ("6321".equals(m6_platform)) {
            // Platforms 6321 and 6322 set the same feature and EQ flags plus inputMode. No other
            // branch clears them, so they stay set if this runs again with another id.
            DataChip.setChipCode(4);
            DataChip.setModelCode(24);
            // These are plain assignments of 1, so a second call with the same id changes nothing.
            DataMain.featureA = 1;
            DataMain.featureB = 1;
            DataMain.featureC = 1;
            DataSound.sBackCarMuteType = 1;
            DataSound.sDefVolBootEnableType = 1;
            DataSound.sDefVolBootType = 1;
            DataSound.sVolSrcFrom = 1;
            DataSound.sMuteSrcFrom = 1;
            DataSound.sGpsMixEnableType = 1;
            DataSound.sBeepEnableType = 1;
            DataSound.sLoudEnableType = 1;
            DataSound.sAmpEnableType = 1;
            DataMain.featureD = 1;
            DataMain.featureE = 1;
            DataMain.featureF = 1;
            DataDvr.sDvrRemType = 1;
        } else if ("6015".equals(m6_platform)) {
            DataChip.setChipCode(5);
            DataChip.setModelCode(25);
        } else if ("802".equals(m6_platform)) {
            DataChip.setChipCode(5);
            DataChip.setModelCode(26);
        } else if ("803".equals(m6_platform)) {
            DataChip.setChipCode(5);
            DataChip.setModelCode(27);
        } else if ("804".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(28);
        } else if ("805".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(29);
        } else if ("6112S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(30);
        } else if ("6121S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(31);
        } else if ("6111S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(32);
        } else if ("6122S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(33);
        } else if ("800S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(34);
        } else if ("801S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(35);
        } else if ("804S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(36);
        } else if ("805S".equals(m6_platform)) {
            DataChip.setChipCode(4);
            DataChip.setModelCode(37);
        } else if ("6026".equals(m6_platform)) {
            // Model 38 is the one initPX5 handles, and chip 6 selects
            // ReverseController.
            DataChip.setChipCode(6);
            // Chip 6 and model 38 give platform type 2, and getModelName(38) is "NULL".
            DataChip.setModelCode(38);
        } else if ("6322".equals(m6_platform)) {
            DataChip.setChipCode(5);
            DataChip.setModelCode(39);
            DataMain.featureA = 1;
            DataMain.featureB = 1;
            DataMain.featureC = 1;
            DataSound.sBackCarMuteType = 1;
            DataSound.sDefVolBootEnableType = 1;
            DataSound.sDefVolBootType = 1;
            DataSound.sVolSrcFrom = 1;
            DataSound.sMuteSrcFrom = 1;
            DataSound.sGpsMixEnableType = 1;
            DataSound.sBeepEnableType = 1;
            DataSound.sLoudEnableType = 1;
            DataSound.sAmpEnableType = 1;
            DataMain.featureD = 1;
            DataMain.featureE = 1;
            DataMain.featureF = 1;
            DataDvr.sDvrRemType = 1;
        } else if ("6521".equals(m6_platform)) {
            // Chip 7 selects Ch7026Chip, and model 40 has platform type 1.
            DataChip.setChipCode(7);
            DataChip.setModelCode(40);
        } else if ("6523".equals(m6_platform)) {
            // Chip 8 selects S7731.
            DataChip.setChipCode(8);
            DataChip.setModelCode(41);
        } else if ("808".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(42);
        } else if ("6522".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(43);
        } else if ("812".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(44);
        } else if ("809".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(45);
        } else if ("816".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(46);
        } else if ("815".equals(m6_platform)) {
            DataChip.setChipCode(8);
            // The model code is not sequential here: 63 makes isSerialCanbus true and
            // transformPlatformId return 48.
            DataChip.setModelCode(63);
        } else if ("817".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(47);
        } else if ("818".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(48);
        } else if ("855".equals(m6_platform)) {
            DataChip.setChipCode(8);
            // Model 58 makes isSpecialMcuModel true when the memory property is off, and
            // transformPlatformId returns 48.
            DataChip.setModelCode(58);
        } else if ("hj8141".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(53);
        } else if ("6314".equals(m6_platform)) {
            DataChip.setChipCode(7);
            DataChip.setModelCode(49);
        } else if ("3003".equals(m6_platform)) {
            DataChip.setChipCode(5);
            DataChip.setModelCode(50);
        } else if ("6315".equals(m6_platform)) {
            // Chip 9 selects CarplayChipHandler.
            DataChip.setChipCode(9);
            DataChip.setModelCode(51);
        } else if ("6312".equals(m6_platform)) {
            DataChip.setChipCode(9);
            DataChip.setModelCode(52);
        } else if ("6316".equals(m6_platform)) {
            // Chip 10 selects HeadsetScreenChip.
            DataChip.setChipCode(10);
            DataChip.setModelCode(53);
        } else if ("601".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(54);
        } else if ("602".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(55);
        } else if ("CC3P".equals(m6_platform)) {
            DataChip.setChipCode(9);
            DataChip.setModelCode(56);
        } else if ("603".equals(m6_platform)) {
            DataChip.setChipCode(9);
            DataChip.setModelCode(57);
        } else if ("862".equals(m6_platform)) {
            DataChip.setChipCode(10);
            // Model 59 makes isMotorcycle, notInCar and isSerialCanbus all true.
            DataChip.setModelCode(59);
        } else if ("863".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(64);
        } else if ("813".equals(m6_platform)) {
            DataChip.setChipCode(8);
            DataChip.setModelCode(60);
        } else if ("YF_P9".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(61);
            // Only YF_P9 and 867 clear featureG; every other id leaves it untouched.
            DataMain.featureG = 0;
        } else if ("6318".equals(m6_platform)) {
            // Chip 11 selects CameraChipConfig.
            DataChip.setChipCode(11);
            DataChip.setModelCode(62);
        } else if ("823".equals(m6_platform)) {
            // Chip 12 (platforms 823 and 865) selects VideoBoardDevice in initModeHandler.
            DataChip.setChipCode(12);
            DataChip.setModelCode(65);
        } else if ("825".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(66);
        } else if ("829".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(71);
        } else if ("865".equals(m6_platform)) {
            DataChip.setChipCode(12);
            DataChip.setModelCode(67);
        } else if ("867".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(68);
            DataMain.featureG = 0;
        } else if ("6319".equals(m6_platform)) {
            // Chip 13 selects Tp2815Tuner, the highest chip code that initModeHandler handles.
            DataChip.setChipCode(13);
            DataChip.setModelCode(69);
        } else if ("869".equals(m6_platform)) {
            DataChip.setChipCode(10);
            DataChip.setModelCode(70);
        }
    }

}
