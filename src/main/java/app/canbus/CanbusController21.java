/*
 * Bridges a vehicle CAN bus and the head unit: parseFrame decodes incoming frames by command byte
 * into key presses, app launches, reverse-gear handling and CanbusUtil values, while sendValues
 * turns setting changes from other modules into MCU frames and saved preferences. onInit schedules
 * several Runnables on shared channels and timers. Most of them read shared DataState, EqState and
 * BtState fields and decide whether setSoundState switches a platform-specific hardware output on
 * or off. Reverse handling is split in two: parseFrame records the gear and arms countdown, and
 * tickTask acts once the countdown has run out. Saved settings are replayed at start-up by
 * pollTask through the same setters the other modules use, and onRelease unhooks everything onInit
 * registered.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;

import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.SoundManager;

import app.bluetooth.BtState;
import bluetooth.DataNotifiers;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.ObjectListener;
import app.util.PrefIntStringCache;
import app.util.SystemUtil;

import core.APP_CONFIG;
import app.core.SystemController;
import app.core.SystemServices;

import imagedevice.Chip8918Driver;
import imagedevice.DeviceManager;
import imagedevice.ImageDevice;

import app.ipc.ModuleData;
import app.ipc.Request;

import java.util.Locale;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.control2.ModelConfig;

import protocol.CanSender;

import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

import util.log.LogType;

public class CanbusController21 extends BaseModule {

    /**
     * Slot keys passed to PrefIntStringCache loadInt/setCachedInt. The names don't all match what
     * is stored: sensitivityKey holds stabilityLevel, lightKey holds brightnessLevel and modeKey
     * holds soundMode. Each setter reads its slot back so that it writes only on change.
     */
    public final int widthKey = 8;
    public final int heightKey = 9;
    public final int volumeKey = 10;
    public final int sensitivityKey = 11;
    public final int lightKey = 12;
    public final int brakeKey = 13;
    public final int modeKey = 7;

    /**
     * Two more slots: switchKey for switchEnabled and speedKey for steerLevel. Together with the
     * keys above, all nine values are distinct, so each setting has its own slot.
     */
    public final int switchKey = 0x19;
    public final int speedKey = 0x01;

    // Key code from the CAN frame -> local key code
    public int[][] keyMap = {
        {0x01, 0x07},
        {0x02, 0x08},
        {0x03, 0x04},
        {0x04, 0x03},
        {0x05, 0x02},
        {0x06, 0x12},
        {0x07, 0x0C},
        {0x21, 0x01},
        {0x22, 0x36},
        {0x23, 0x01},
        {0x24, 0x00},
        {0x25, 0x07},
        {0x26, 0x08},
        {0x27, 0x36},
        {0x28, 0x12},
        {0x29, 0x06},
        {0x2A, 0x05},
        {0x2B, 0x1F},
        {0x2C, 0x1E},
        {0x2D, 0x1D},
        {0x2E, 0x22},
        {0x2F, 0x23},
        {0x30, 0x20},
        {0x31, 0x21}
    };

    /**
     * Current setting values. They are static so the static getSensitivityLevel can read
     * stabilityLevel. The initial 36 and 20 match the defaults passed to loadInt for
     * sensitivityKey and volumeKey.
     */
    public static int brakeLevel;
    public static int brightnessLevel;
    public static int stabilityLevel = 36;
    public static int volumeLevel = 20;
    public static int soundMode;
    public static int screenWidth;
    public static int screenHeight;
    public static int switchEnabled;
    public static int steerLevel;

    /**
     * buttonState and commandPending track the button in frame 0x39. commandPending is set only
     * when a press actually launched the primary page, so the release sends key 6 only in that
     * case.
     */
    public int buttonState = 0;
    /**
     * reverseGear is bit 0 of the second payload byte of frame 0x24, and countdown is armed to 5
     * on each gear change and drained by tickTask. ignoreActive records that tickTask launched the
     * primary page for reverse and set the video-ignore property. volumeBackup holds the channel
     * count saved before the 6318 branch overrode the audio volume.
     */
    public int reverseGear = 0;
    public boolean commandPending = false;
    public int countdown = 0;
    public boolean ignoreActive = false;
    public int volumeBackup = 0;

    /**
     * Set to 15 by sendValues keyCode 2 with a nonzero argument; tickTask decrements it and acts
     * when it reaches 0.
     */
    public int pendingDelay = 0;
    /**
     * Last state sent to the hardware output by setSoundState, which uses it to skip repeated
     * requests.
     */
    public boolean soundOn = false;
    /**
     * Tick counter for the camera-package frame that tickTask sends every second tick.
     */
    public int cameraCount = 0;
    /**
     * Source id last seen by sourceTask. initTask writes 255 as a reset value, and sourceTask
     * treats it like id 13, so the first change to another source re-applies the sensitivity
     * level.
     */
    public static int lastSource = 255;
    /**
     * tableIndex is the keyMap row of the last matched key frame and is used for the release. It
     * is set to 255 after a release, so a second release sends nothing. commandId is the key code
     * of the latest 0x20 frame.
     */
    public int tableIndex;
    public int commandId = 0;
    /**
     * Preference cache named after the simple class name; it is registered in onInit and released
     * in onRelease.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Remaining runs of pollTask; initTask sets it to 5.
     */
    public int retryCount = 0;
    public boolean prefsLoaded = false;

    public boolean initDone = false;

    /**
     * lastQ0 is the EqState.queueLength last seen by stateTask, and lastT0 is the
     * EqState.tempTrack last seen by queueListener. lastT0 makes the listener react only to
     * tempTrack changes.
     */
    public int lastQ0 = 0;
    public int lastT0 = 0;

    /**
     * One-shot start-up job scheduled from onInit. It drives the sound output low with the same
     * platform-to-pin choice as setSoundState, leaving soundOn untouched. It then resets
     * lastSource to its 255 marker and starts pollTask with a count of five.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Pin choice by platform: 6521 uses the fan-enable call, 6316 and 6312 use IO 13, 6315
            // and 6318 use IO 14, and any other platform uses IO 5. Keep this in step with
            // setSoundState.
            String platform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(platform)) {
                ToolsJni.cmd_31_fan_en(0);
            } else if ("6316".equals(platform) || "6312".equals(platform)) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            } else if ("6315".equals(platform) || "6318".equals(platform)) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
            lastSource = 255;
            CanbusKeys.postTask(pollTask);
            retryCount = 5;
        }
    };

    /**
     * Because of the pre-decrement, a count of 5 gives four working runs (count 4, 3, 2, 1). The
     * fifth run brings the count to 0, removes the task and restores 5 for the next start. Each
     * working run reports accOn to the MCU. While accOn is 1 it also replays every saved setting
     * through its setter, so the car side receives them again.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (--retryCount > 0) {
                CanSender.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    applySoundMode(getPrefs().loadInt(modeKey, 0));
                    applyVolumeLevel(getPrefs().loadInt(volumeKey, 20));
                    applySensitivityLevel(getPrefs().loadInt(sensitivityKey, 36));
                    applySwitchEnabled(getPrefs().loadInt(switchKey, 0));
                    applySteerLevel(getPrefs().loadInt(speedKey, 0));
                    applyBrakeLevel(getPrefs().loadInt(brakeKey, 0));
                    applyLightLevel(getPrefs().loadInt(lightKey, 0));
                    // When neither the car UI package nor source 13 is in front, the sensitivity
                    // level is re-applied through the sound manager and two fixed MCU frames
                    // follow. The second frame is the same one sourceTask sends when leaving
                    // source 13.
                    if (!AppLauncher.isTopPackage(APP_CONFIG.carUiPackage) && DataState.currentAppId != 13) {
                        SoundManager.handleKeyCommand(getSensitivityLevel());
                        CanSender.sendMcuData(227, 198, 2, 181, 0);
                        CanSender.sendMcuData(227, 198, 2, 176, 3);
                    }
                }
            } else {
                CanbusKeys.removeTask(pollTask);
                retryCount = 5;
            }
        }
    };

    /**
     * Added as a CanbusKeys task in onInit. Reverse handling is held off while DataState.inputLock
     * is nonzero. After a gear change, a countdown of 5 is drained over six runs (5 down to -1),
     * and the gear is acted on in the seventh. Afterwards countdown stays at -1, so the reverse
     * checks run on every later run.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.inputLock == 0) {
                if (countdown >= 0) {
                    countdown--;
                } else {
                    // In reverse, and only while the primary page is not on top, the task sets the
                    // video-ignore property, pauses 50 ms and launches the primary page. Because
                    // this check repeats each run, it stops once the page is on top. On real
                    // platform 6318 the audio volume is overridden; on other platforms the
                    // reversing flag is set instead.
                    if (reverseGear == 1) {
                        if (!AppLauncher.isCurrentPageTop()) {
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            SystemController.sleepQuietly(50L);
                            ignoreActive = true;
                            AppLauncher.launchPrimary();
                            if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                // When EqState.xPosition is 0, the new volume is channelCount *
                                // scaleMax / spanLimit plus 0.5, cast to int; otherwise it is 0.
                                // The old channelCount goes into volumeBackup so that leaving
                                // reverse can restore it.
                                int initVolume = (int) (EqState.xPosition == 0
                                        ? EqState.channelCount * EqState.scaleMax / EqState.spanLimit + 0.5F
                                        : 0.0F);
                                volumeBackup = EqState.channelCount;
                                SoundManager.applyVolumeToAudio(initVolume);
                            } else {
                                ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, true);
                            }
                        }
                    } else if (reverseGear == 0 && ignoreActive && AppLauncher.isCurrentPageTop()) {
                        if (!"6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                            ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, false);
                        }
                        SystemController.sleepQuietly(100L);
                        CanbusKeys.pressKey(6, 0);
                        CanbusKeys.pressKey(6, 1);
                        SystemProperties.set("persist.lesc.video.ignore", "false");
                        ignoreActive = false;
                        if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                            SoundManager.applyVolumeToAudio(volumeBackup);
                        }
                    }
                }
            }
            // Delayed action from sendValues keyCode 2. With pendingDelay at 15, it fires on the
            // fifteenth run after being set. Unless source 13 is active, it re-applies the
            // sensitivity level and turns the sound output off; with source 13 the delay is simply
            // spent.
            if (pendingDelay > 0) {
                pendingDelay--;
                if (pendingDelay == 0 && DataState.currentAppId != 13) {
                    SoundManager.handleKeyCommand(getSensitivityLevel());
                    if (soundOn) {
                        setSoundState(false);
                    }
                }
            }
            // While a particular camera package is in front, every second run sends MCU frame 0x90
            // with 0x29. The counter keeps its value while that package is not in front.
            if (AppLauncher.isTopPackage("com.valdetra.fourcamera2")) {
                cameraCount++;
                if (cameraCount >= 2) {
                    CanSender.sendMcuData(227, 0x90, 1, 0x29);
                    cameraCount = 0;
                }
            }
        }
    };

    /**
     * Scheduled on EqChannels.timerT. With source 13 active, queueLength 0 turns the output off
     * unless DataState.holdFlag is set, 1 turns it on, and any other length leaves it as it is.
     * With any other source the output is forced off.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            lastQ0 = EqState.queueLength;
            if (DataState.currentAppId == 13) {
                if (EqState.queueLength == 0) {
                    if (DataState.holdFlag == 0) {
                        setSoundState(false);
                    }
                } else if (EqState.queueLength == 1) {
                    setSoundState(true);
                }
            } else if (soundOn) {
                setSoundState(false);
            }
        }
    };

    /**
     * Phone-state handler. While source 13 is active or the car UI package is on top, phone states
     * 3, 4 and 5 turn the output on and every other state turns it off. Otherwise phone changes
     * are ignored here.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.currentAppId == 13 || AppLauncher.isTopPackage(APP_CONFIG.carUiPackage)) {
                if (BtState.phoneState == 3
                        || BtState.phoneState == 4
                        || BtState.phoneState == 5) {
                    setSoundState(true);
                } else {
                    setSoundState(false);
                }
            }
        }
    };

    /**
     * Acts only when the source changes. A move to any source other than 13 turns the output off.
     * If the previous source was 13 or the 255 reset value, it also re-applies the sensitivity
     * level and sends the same MCU frame as pollTask. lastSource is updated on every change,
     * including a switch to 13.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            if (lastSource != DataState.currentAppId) {
                if (DataState.currentAppId != 13) {
                    if (lastSource == 13 || lastSource == 255) {
                        SoundManager.handleKeyCommand(getSensitivityLevel());
                        CanSender.sendMcuData(227, 198, 2, 176, 3);
                    }
                    if (soundOn) {
                        setSoundState(false);
                    }
                }
                lastSource = DataState.currentAppId;
            }
        }
    };

    /**
     * Copies DataState.modeFlag 0 or 1 into value 0x70; any other flag value leaves 0x70
     * unchanged.
     */
    public Runnable lightTask = new Runnable() {
        @Override
        public void run() {
            switch (DataState.modeFlag) {
                case 0:
                    CanbusUtil.setValue(0x70, 0);
                    break;
                case 1:
                    CanbusUtil.setValue(0x70, 1);
                    break;
            }
        }
    };

    /**
     * Reacts only when EqState.tempTrack differs from lastT0. lastT0 is updated before the
     * phone-state check, so a change that arrives during phone states 3 to 5 is used up and not
     * replayed later. For source 13, tempTrack 1 turns the output on, and tempTrack 0 turns it off
     * only when the queue is empty; other sources force it off.
     */
    private ObjectListener queueListener = new ObjectListener() {
        @Override
        public void onEvent(Object obj) {
            if (lastT0 != EqState.tempTrack) {
                lastT0 = EqState.tempTrack;
                if (BtState.phoneState == 3
                        || BtState.phoneState == 4
                        || BtState.phoneState == 5) {
                    return;
                }
                if (DataState.currentAppId == 13) {
                    if (EqState.tempTrack == 0) {
                        if (EqState.queueLength == 0) {
                            setSoundState(false);
                        }
                    } else if (EqState.tempTrack == 1) {
                        setSoundState(true);
                    }
                } else if (soundOn) {
                    setSoundState(false);
                }
            }
        }
    };

    /**
     * prefs is registered before initTask is scheduled; pollTask, which initTask starts, reads
     * from it. The settings fields get fixed values, with modeD cleared in portrait (orientation
     * 1). Each task and listener registered here has a matching cancel or removal in onRelease.
     */
    @Override
    public void onInit() {
        getPrefs().register();
        ChannelTable.eventBus.schedule(initTask, 1);
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.modeA = 1;
        settings.modeB = 1;
        settings.modeC = 1;
        settings.modeD = 1;
        settings.modeE = 1;
        settings.flagB = 0;
        settings.flagC = 0;
        settings.flagD = 0;
        settings.flagO = 0;
        settings.flagH = 0;
        settings.flagP = 0;
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.modeD = 0;
        }
        EqChannels.timerT.schedule(stateTask, 1);
        EqChannels.spanQueue.addListener(queueListener);
        DataNotifiers.phoneStateNotifier.schedule(modeTask, 1);
        ChannelTable.channelA.schedule(sourceTask, 1);
        CanbusKeys.addTask(tickTask);
        ChannelTable.keyChannel.schedule(lightTask, 1);
    }

    /**
     * Requests made while DataState.accOn is 0 are dropped and soundOn keeps its old value. A
     * request for the current soundOn returns before any hardware call, so the tasks can request a
     * state every time they run. The pin chosen for each platform matches initTask.
     */
    public final void setSoundState(boolean enabled) {
        if (DataState.accOn == 0) {
            return;
        }
        SystemServices.getLogger().print(LogType.CANBUS, "SoundChangeTo 1111111=== " + soundOn);
        if (soundOn == enabled) {
            return;
        }
        soundOn = enabled;
        SystemServices.getLogger().print(LogType.CANBUS, "SoundChangeTo 222222=== " + soundOn);
        String platform = SystemProperties.get("ro.fyt.platform", "");
        if ("6521".equals(platform)) {
            if (enabled) {
                ToolsJni.cmd_31_fan_en(1);
            } else {
                ToolsJni.cmd_31_fan_en(0);
            }
        } else if ("6316".equals(platform) || "6312".equals(platform)) {
            if (enabled) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            }
        } else if ("6315".equals(platform) || "6318".equals(platform)) {
            if (enabled) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            }
        } else if (enabled) {
            ToolsJni.cmd_251_Normal_Io_Set(5, 1);
        } else {
            ToolsJni.cmd_251_Normal_Io_Set(5, 0);
        }
    }

    /**
     * Releases prefs and cancels or removes each task and the listener that onInit set up. This
     * includes pollTask, in case its runs have not finished.
     */
    @Override
    public void onRelease() {
        prefs.release();
        ChannelTable.eventBus.cancel(initTask);
        CanbusKeys.removeTask(pollTask);
        EqChannels.timerT.cancel(stateTask);
        DataNotifiers.phoneStateNotifier.cancel(modeTask);
        ChannelTable.channelA.cancel(sourceTask);
        CanbusKeys.removeTaskByKey(tickTask);
        ChannelTable.keyChannel.cancel(lightTask);
        EqChannels.spanQueue.removeListener(queueListener);
    }

    /**
     * Entry point for commands from other modules; keyCode selects the action. Each branch reads
     * fixed positions of intParams without length checks: keyCode 1 needs five ints, and keyCodes
     * 0, 5 and 7 need two.
     */
    @Override
    public void sendValues(int keyCode, int[] intParams, float[] floatParams, String[] strParams) {
        switch (keyCode) {
            case 0:
                // For keyCode 0, the low byte of intParams[0] selects a setting; for example
                // {0xFD, 15} calls setVolumeLevel(15). An unknown selector is forwarded to the MCU
                // using the unmasked intParams[0].
                if ((intParams[0] & 0xFF) == 254) {
                    setSoundMode(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 253) {
                    setVolumeLevel(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 252) {
                    setStabilityLevel(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 250) {
                    setBrakeLevel(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 247) {
                    setSwitchEnabled(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 246) {
                    setBrightnessLevel(intParams[1]);
                } else if ((intParams[0] & 0xFF) == 0) {
                    setSteerLevel(intParams[1]);
                } else {
                    CanSender.sendMcuData(227, 198, 2, intParams[0], intParams[1]);
                }
                break;
            case 1:
                CanSender.sendMcuData(227, 200, 5, intParams[0], intParams[1], intParams[2], intParams[3], intParams[4]);
                break;
            case 2:
                // A value of 0 re-applies volumeLevel unless the video-ignore property is true,
                // and turns the output on during phone states 3 to 5. Any other value arms the
                // 15-run pendingDelay in tickTask. In both cases the value is forwarded to the
                // MCU.
                if (intParams[0] == 0) {
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        SoundManager.handleKeyCommand(volumeLevel);
                    }
                    if ((BtState.phoneState == 3
                            || BtState.phoneState == 4
                            || BtState.phoneState == 5) && !soundOn) {
                        setSoundState(true);
                    }
                } else {
                    pendingDelay = 15;
                }
                CanSender.sendMcuData(227, 0xC0, 1, intParams[0]);
                break;
            case 3:
                CanSender.sendMcuData(227, 0xC1, 1, intParams[0]);
                break;
            case 4:
                CanSender.sendMcuData(227, 0xC2, 1, intParams[0]);
                break;
            case 5:
                setScreenWidth(intParams[0]);
                setScreenHeight(intParams[1]);
                break;
            case 6:
                // Dispatched only when CarConfig.carType is 1.
                if (CarConfig.carType == 1) {
                    ModuleCallbackList.dispatchInt(CarConfig.carChannel, 1001, intParams[0]);
                }
                break;
            case 7:
                CanSender.sendMcuData(227, 0x90, 2, intParams[0], intParams[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the current CarConfig.carValues entry to the new callback for ids 0 to 0x70. Other ids
     * are ignored, and the mask is not used.
     */
    @Override
    public void registerCallbackWithMask(Request callback, int dataId, int mask) {
        if (dataId >= 0 && dataId < 0x71) {
            ModuleCallbackList.sendInts(callback, dataId, CarConfig.carValues[dataId]);
        }
    }

    /**
     * Serves no state; callers always get null.
     */
    @Override
    public ModuleData queryState(int keyCode, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    /**
     * data[offset] is the command byte and the payload starts at offset + 2; unknown commands are
     * ignored. Bit fields are read as (byte >> n) & mask, which works for negative bytes because
     * the mask drops the sign-extended bits.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int type) {
        switch (data[offset]) {
            case 0x20: {
                // Key event: press on state 1, release of the last pressed key on state 0
                commandId = data[offset + 2] & 0xFF;
                // Linear search of keyMap: the first matching row wins, and with no match matchIdx
                // ends at keyMap.length. tableIndex changes only on a match, so a state-0 frame
                // for an unmapped code uses the row remembered from an earlier frame.
                int matchIdx = 0;
                while (matchIdx < keyMap.length) {
                    if (commandId == keyMap[matchIdx][0]) {
                        if (commandId != 0) {
                            tableIndex = matchIdx;
                        }
                        break;
                    }
                    matchIdx++;
                }
                // Codes with their own case bypass keyMap. Most call pressKey(code, 0) and then
                // pressKey(code, 1) from a single frame whose state byte is 1. For 37, 38, 43 and
                // 44, pressKey(code, 0) is called as many times as the state byte says, followed
                // by one pressKey(code, 1).
                switch (commandId) {
                    case 1:
                        if (switchEnabled == 1 && (data[offset + 3] & 0xFF) == 1) {
                            CanbusKeys.pressKey(7, 0);
                            CanbusKeys.pressKey(7, 1);
                        }
                        break;
                    case 2:
                        if (switchEnabled == 1 && (data[offset + 3] & 0xFF) == 1) {
                            CanbusKeys.pressKey(8, 0);
                            CanbusKeys.pressKey(8, 1);
                        }
                        break;
                    case 6:
                        if ((data[offset + 3] & 0xFF) == 1) {
                            // For one specific CarConfig.carCode the key is always 18. Otherwise
                            // phone state 4 picks 18 and any other state picks 13.
                            if (CarConfig.carCode == 5439943) {
                                CanbusKeys.pressKey(18, 0);
                                CanbusKeys.pressKey(18, 1);
                            } else if (BtState.phoneState != 4) {
                                CanbusKeys.pressKey(13, 0);
                                CanbusKeys.pressKey(13, 1);
                            } else {
                                CanbusKeys.pressKey(18, 0);
                                CanbusKeys.pressKey(18, 1);
                            }
                        }
                        break;
                    case 7:
                        if ((data[offset + 3] & 0xFF) == 1) {
                            // Key 26 is used for that carCode or during phone states 3 to 5; key
                            // 12 otherwise.
                            if (CarConfig.carCode == 5439943) {
                                CanbusKeys.pressKey(26, 0);
                                CanbusKeys.pressKey(26, 1);
                            } else if (BtState.phoneState == 3
                                    || BtState.phoneState == 4
                                    || BtState.phoneState == 5) {
                                CanbusKeys.pressKey(26, 0);
                                CanbusKeys.pressKey(26, 1);
                            } else {
                                CanbusKeys.pressKey(12, 0);
                                CanbusKeys.pressKey(12, 1);
                            }
                        }
                        break;
                    case 37:
                        // Only when switchEnabled is 1. For example, state byte 3 gives three
                        // pressKey(7, 0) calls and then pressKey(7, 1), while state 0 gives only
                        // the final call.
                        if (switchEnabled == 1) {
                            for (int i = 0; i < (data[offset + 3] & 0xFF); i++) {
                                CanbusKeys.pressKey(7, 0);
                            }
                            CanbusKeys.pressKey(7, 1);
                        }
                        break;
                    case 38:
                        if (switchEnabled == 1) {
                            for (int i = 0; i < (data[offset + 3] & 0xFF); i++) {
                                CanbusKeys.pressKey(8, 0);
                            }
                            CanbusKeys.pressKey(8, 1);
                        }
                        break;
                    case 43:
                        // Unlike 37 and 38, these are not gated by switchEnabled.
                        for (int i = 0; i < (data[offset + 3] & 0xFF); i++) {
                            CanbusKeys.pressKey(31, 0);
                        }
                        CanbusKeys.pressKey(31, 1);
                        break;
                    case 44:
                        for (int i = 0; i < (data[offset + 3] & 0xFF); i++) {
                            CanbusKeys.pressKey(30, 0);
                        }
                        CanbusKeys.pressKey(30, 1);
                        break;
                    case 34:
                        if ((data[offset + 3] & 0xFF) == 1) {
                            AppLauncher.launchZApp();
                        }
                        break;
                    case 39:
                        if ((data[offset + 3] & 0xFF) == 1) {
                            if (CarConfig.carCode == 5439943) {
                                AppLauncher.launchZApp();
                            } else {
                                AppLauncher.launchBApp();
                            }
                        }
                        break;
                    default:
                        // Generic mapped keys. State 1 calls pressKey with the matched row's code,
                        // or nothing if no row matched. State 0 calls pressKey(code, 1) for the
                        // tableIndex row and resets tableIndex to 255. Other state values do
                        // nothing. For example, code 0x29 matches row 15 and yields key 0x06 for
                        // both frames.
                        switch (data[offset + 3] & 0xFF) {
                            case 1:
                                if (matchIdx < keyMap.length) {
                                    CanbusKeys.pressKey(keyMap[matchIdx][1], 0);
                                }
                                break;
                            case 0:
                                if (!(tableIndex >= keyMap.length || tableIndex == 255)) {
                                    CanbusKeys.pressKey(keyMap[tableIndex][1], 1);
                                }
                                tableIndex = 255;
                                break;
                        }
                }
                break;
            }
            // Four payload bytes, each converted by CommandPackets.encodeDirection into zones 1 to
            // 4.
            case 0x22:
                MainControl.setZone1(CommandPackets.encodeDirection(data[offset + 2] & 0xFF));
                MainControl.setZone2(CommandPackets.encodeDirection(data[offset + 3] & 0xFF));
                MainControl.setZone3(CommandPackets.encodeDirection(data[offset + 4] & 0xFF));
                MainControl.setZone4(CommandPackets.encodeDirection(data[offset + 5] & 0xFF));
                break;
            // Four level bytes are compared with the ones stored in CommandPackets from the
            // previous 0x23 frame. All zero clears the status flag. Any change while not in
            // reverse sets the flag and restarts the CommandPackets countdown at 5; an unchanged
            // frame leaves the flag alone. The new bytes are stored afterwards for the next
            // comparison.
            case 0x23: {
                int val1 = data[offset + 2] & 0xFF;
                int val2 = data[offset + 3] & 0xFF;
                int val3 = data[offset + 4] & 0xFF;
                int val4 = data[offset + 5] & 0xFF;
                if (val1 == 0 && val2 == 0 && val3 == 0 && val4 == 0) {
                    MainControl.setStatusFlag(0);
                } else if ((CommandPackets.defaultLevelG != val1 || CommandPackets.defaultLevelH != val2
                    || CommandPackets.defaultLevelI != val3 || CommandPackets.defaultLevelJ != val4)
                    && reverseGear == 0) {
                    MainControl.setStatusFlag(1);
                    CommandPackets.countdownK = 5;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                CommandPackets.defaultLevelG = val1;
                CommandPackets.defaultLevelH = val2;
                CommandPackets.defaultLevelI = val3;
                CommandPackets.defaultLevelJ = val4;
                MainControl.setSlot1(CommandPackets.encodeDirection(data[offset + 2] & 0xFF));
                MainControl.setSlot2(CommandPackets.encodeDirection(data[offset + 3] & 0xFF));
                MainControl.setSlot3(CommandPackets.encodeDirection(data[offset + 4] & 0xFF));
                MainControl.setSlot4(CommandPackets.encodeDirection(data[offset + 5] & 0xFF));
                break;
            }
            // Byte +2 carries six flags. Bits 7 and 6 go to values 2 and 1, swapped when
            // CarConfig.invertFlag is nonzero, and bits 5 to 2 go to values 4, 3, 5 and 0.
            case 0x24:
                if (CarConfig.invertFlag == 0) {
                    CanbusUtil.setValue(2, data[offset + 2] >> 7 & 1);
                    CanbusUtil.setValue(1, data[offset + 2] >> 6 & 1);
                } else {
                    CanbusUtil.setValue(2, data[offset + 2] >> 6 & 1);
                    CanbusUtil.setValue(1, data[offset + 2] >> 7 & 1);
                }
                CanbusUtil.setValue(4, data[offset + 2] >> 5 & 1);
                CanbusUtil.setValue(3, data[offset + 2] >> 4 & 1);
                CanbusUtil.setValue(5, data[offset + 2] >> 3 & 1);
                CanbusUtil.setValue(0, data[offset + 2] >> 2 & 1);
                // Bit 0 of byte +3 is the reverse gear. Only changes are handled, and only when
                // inputLock is 0; either direction re-arms countdown for tickTask. Leaving reverse
                // also undoes the reverse setup at once and blocks this thread for 100 ms. Key 6
                // and the volume restore depend on ignoreActive and on the page being on top, but
                // the property and ignoreActive are cleared regardless.
                if (reverseGear != (data[offset + 3] >> 0 & 1)) {
                    reverseGear = data[offset + 3] >> 0 & 1;
                    if (DataState.inputLock == 0) {
                        if (reverseGear == 1) {
                            countdown = 5;
                        } else if (reverseGear == 0) {
                            countdown = 5;
                            if (!"6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, false);
                            }
                            SystemController.sleepQuietly(100L);
                            if (ignoreActive && AppLauncher.isCurrentPageTop()) {
                                CanbusKeys.pressKey(6, 0);
                                CanbusKeys.pressKey(6, 1);
                                if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                    SoundManager.applyVolumeToAudio(volumeBackup);
                                }
                            }
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            ignoreActive = false;
                        }
                    }
                }
                break;
            // Bits of bytes +2, +3, +6, +7, +8, +10 and +11 are copied into fixed value ids. For
            // example, byte +7 of 0x53 sets value 29 to 5 and value 30 to 3.
            case 0x27: {
                CanbusUtil.setValues(10, new int[]{data[offset + 2] >> 7 & 1});
                CanbusUtil.setValue(11, data[offset + 2] >> 6 & 1);
                CanbusUtil.setValue(12, data[offset + 2] >> 5 & 1);
                CanbusUtil.setValue(13, data[offset + 2] >> 4 & 1);
                CanbusUtil.setValue(62, data[offset + 2] >> 2 & 1);
                CanbusUtil.setValue(65, data[offset + 2] >> 1 & 1);
                CanbusUtil.setValue(16, data[offset + 2] >> 0 & 1);
                CanbusUtil.setValues(18, new int[]{data[offset + 3] >> 7 & 1});
                CanbusUtil.setValue(19, data[offset + 3] >> 6 & 1);
                CanbusUtil.setValue(20, data[offset + 3] >> 5 & 1);
                CanbusUtil.setValue(49, data[offset + 3] >> 4 & 1);
                CanbusUtil.setValue(21, data[offset + 3] >> 0 & 0xF);
                int leftTemp = data[offset + 4] & 0xFF;
                int rightTemp = data[offset + 5] & 0xFF;
                // This property swaps which payload byte feeds value 27 and which feeds value 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5] & 0xFF;
                    rightTemp = data[offset + 4] & 0xFF;
                }
                // 0 and 255 are reported as the special values -2 and -3
                if (leftTemp != 0) {
                    if (leftTemp != 255) {
                        CanbusUtil.setValue(27, leftTemp);
                    } else {
                        CanbusUtil.setValue(27, -3);
                    }
                } else {
                    CanbusUtil.setValue(27, -2);
                }
                if (rightTemp != 0) {
                    if (rightTemp != 255) {
                        CanbusUtil.setValue(28, rightTemp);
                    } else {
                        CanbusUtil.setValue(28, -3);
                    }
                } else {
                    CanbusUtil.setValue(28, -2);
                }
                CanbusUtil.setValues(54, new int[]{data[offset + 6] >> 7 & 1});
                CanbusUtil.setValue(52, data[offset + 6] >> 6 & 1);
                CanbusUtil.setValue(33, data[offset + 6] >> 5 & 1);
                CanbusUtil.setValue(55, data[offset + 6] >> 4 & 1);
                CanbusUtil.setValue(37, data[offset + 6] >> 3 & 1);
                CanbusUtil.setValue(76, data[offset + 6] >> 1 & 3);
                CanbusUtil.setValues(29, new int[]{data[offset + 7] >> 4 & 0xF});
                CanbusUtil.setValue(30, data[offset + 7] >> 0 & 0xF);
                CanbusUtil.setValues(46, new int[]{data[offset + 8] >> 6 & 1});
                CanbusUtil.setValue(47, data[offset + 8] >> 5 & 1);
                CanbusUtil.setValue(69, data[offset + 8] >> 4 & 1);
                CanbusUtil.setValue(44, data[offset + 8] >> 0 & 0xF);
                // Byte +9 follows the same 0 and 255 rule as the two bytes above, for value 40.
                int outsideValue = data[offset + 9] & 0xFF;
                if (outsideValue != 0) {
                    if (outsideValue != 255) {
                        CanbusUtil.setValue(40, data[offset + 9] & 0xFF);
                    } else {
                        CanbusUtil.setValue(40, -3);
                    }
                } else {
                    CanbusUtil.setValue(40, -2);
                }
                CanbusUtil.setValues(42, new int[]{data[offset + 10] >> 7 & 1});
                CanbusUtil.setValue(86, data[offset + 10] >> 6 & 1);
                CanbusUtil.setValue(67, data[offset + 10] >> 5 & 1);
                CanbusUtil.setValue(43, data[offset + 10] >> 4 & 1);
                CanbusUtil.setValue(81, data[offset + 10] >> 3 & 1);
                CanbusUtil.setValues(93, new int[]{data[offset + 11] >> 6 & 3});
                CanbusUtil.setValue(94, data[offset + 11] >> 4 & 3);
                break;
            }
            case 0x29:
                // The two payload bytes are passed on to CanbusUtil.sendCommand unchanged.
                CanbusUtil.sendCommand(data[offset + 2] & 0xFF, data[offset + 3] & 0xFF, false, 7800);
                break;
            case 0x30:
                // The rest of the frame, type - 2 bytes starting at offset + 2, becomes the
                // display name, decoded with the platform default charset.
                CanbusUtil.setDisplayName(new String(data, offset + 2, type - 2));
                break;
            // Bits 5 and 4 of byte +2 go to one of two CommandPackets turn-light setters, chosen
            // by a system property. Values 0x68 and 0x69 are big-endian: bytes +4 and +5 form 16
            // bits (0x01, 0x2C gives 300), and bytes +9 to +11 form 24 bits. The mask after each
            // shift drops sign extension.
            case 0x35: {
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.setTurnLights(data[offset + 2] >> 5 & 1, data[offset + 2] >> 4 & 1, 0);
                } else {
                    CommandPackets.setTurnLightsAlternate(data[offset + 2] >> 5 & 1, data[offset + 2] >> 4 & 1, 0);
                }
                CanbusUtil.setValue(0x68, (data[offset + 4] << 8 & 0xFF00) | (data[offset + 5] & 0xFF));
                CanbusUtil.setValue(0x69, (data[offset + 9] << 16 & 0xFF0000) | (data[offset + 10] << 8 & 0xFF00) | (data[offset + 11] & 0xFF));
                CanbusUtil.setValue(0x6A, data[offset + 12] & 0xFF);
                CanbusUtil.setValues(0x6B, new int[]{data[offset + 13] >> 7 & 1});
                CanbusUtil.setValue(0x6C, data[offset + 13] >> 6 & 1);
                // In byte +8, the values 0 and 255 mark an invalid reading. Otherwise the raw
                // value becomes raw * 9 + 600 with bit 28 set when carValues[37] or the
                // temperature property is 1, and raw * 5 + 600 otherwise. For example, raw 40
                // gives 800, or 960 | 0x10000000.
                int rawTemp = data[offset + 8] & 0xFF;
                if (rawTemp != 255 && rawTemp != 0) {
                    int tempValue = rawTemp;
                    if (CarConfig.carValues[37] == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                        tempValue = tempValue * 9 + 600;
                        tempValue |= 0x10000000;
                    } else {
                        tempValue = tempValue * 5 + 600;
                    }
                    MainControl.setTempValue(tempValue);
                } else {
                    MainControl.setTempInvalid(0);
                }
                break;
            }
            case 0x39: {
                // The signed button byte is compared with buttonState, and only a change acts. A
                // value of 1 launches the primary page if it is not on top and marks
                // commandPending. A value of 0 presses key 6 if that launch happened and the page
                // is still on top. Other values are stored without any action.
                byte newState = data[offset + 2];
                if (buttonState != newState) {
                    buttonState = newState;
                    if (buttonState == 1) {
                        if (!AppLauncher.isCurrentPageTop()) {
                            commandPending = true;
                            AppLauncher.launchPrimary();
                        }
                    } else if (buttonState == 0) {
                        if (commandPending && AppLauncher.isCurrentPageTop()) {
                            CanbusKeys.pressKey(6, 0);
                            CanbusKeys.pressKey(6, 1);
                        }
                        commandPending = false;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every setter below follows the same steps: publish the value under its CanbusUtil id, store
     * it in the static field, and write the preference only when it differs from the saved one.
     * This way, replays from pollTask don't rewrite unchanged slots. This one uses the same
     * default of 36 as pollTask.
     */
    public final void setStabilityLevel(int level) {
        CanbusUtil.setValue(0x63, level);
        stabilityLevel = level;
        if (prefs.loadInt(sensitivityKey, 36) != stabilityLevel) {
            prefs.setCachedInt(sensitivityKey, stabilityLevel);
        }
    }

    /**
     * Also sends MCU selector 3 with the level, in the same frame shape sendValues uses for
     * selectors it doesn't handle itself.
     */
    public final void setBrightnessLevel(int level) {
        CanbusUtil.setValue(0x6F, level);
        CanSender.sendMcuData(227, 198, 2, 3, level);
        brightnessLevel = level;
        if (prefs.loadInt(lightKey, 0) != brightnessLevel) {
            prefs.setCachedInt(lightKey, brightnessLevel);
        }
    }

    public final void setBrakeLevel(int level) {
        CanbusUtil.setValue(0x6E, level);
        brakeLevel = level;
        if (prefs.loadInt(brakeKey, 0) != brakeLevel) {
            prefs.setCachedInt(brakeKey, brakeLevel);
        }
    }

    /**
     * The value id gets the low 16 bits (for example, -1 becomes 65535), while the field keeps the
     * full int. The system property is written only together with a preference change, so a value
     * equal to the cached one leaves the property untouched.
     */
    public final void setScreenHeight(int height) {
        CanbusUtil.setValue(0x67, 0xFFFF & height);
        screenHeight = height;
        if (prefs.loadInt(heightKey, 0) != screenHeight) {
            SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", screenHeight));
            prefs.setCachedInt(heightKey, screenHeight);
        }
    }

    /**
     * Also sends MCU selector 0 with the level. The parameter shadows the static field, which is
     * why the class-qualified name is used.
     */
    public final void setSteerLevel(int steerLevel) {
        CanbusUtil.setValue(0x6D, steerLevel);
        CanSender.sendMcuData(227, 198, 2, 0, steerLevel);
        CanbusController21.steerLevel = steerLevel;
        if (prefs.loadInt(speedKey, 0) != CanbusController21.steerLevel) {
            prefs.setCachedInt(speedKey, CanbusController21.steerLevel);
        }
    }

    /**
     * Same steps as setScreenHeight, for width: the low 16 bits are published, and the property
     * and preference are written only on change.
     */
    public final void setScreenWidth(int width) {
        CanbusUtil.setValue(0x66, 0xFFFF & width);
        screenWidth = width;
        if (prefs.loadInt(widthKey, 0) != screenWidth) {
            SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", screenWidth));
            prefs.setCachedInt(widthKey, screenWidth);
        }
    }

    /**
     * Only publishes and stores the level; sendValues keyCode 2 is what passes volumeLevel to the
     * sound manager.
     */
    public final void setVolumeLevel(int volumeLevel) {
        CanbusUtil.setValue(0x62, volumeLevel);
        CanbusController21.volumeLevel = volumeLevel;
        if (prefs.loadInt(volumeKey, 20) != CanbusController21.volumeLevel) {
            prefs.setCachedInt(volumeKey, CanbusController21.volumeLevel);
        }
    }

    /**
     * switchEnabled 1 turns on handling of key codes 1, 2, 37 and 38 in parseFrame.
     */
    public final void setSwitchEnabled(int enabled) {
        CanbusUtil.setValue(0x64, enabled);
        switchEnabled = enabled;
        if (prefs.loadInt(switchKey, 0) != switchEnabled) {
            prefs.setCachedInt(switchKey, switchEnabled);
        }
    }

    /**
     * Modes 0 to 3 are passed as fixed video-mode values to the image device at index 15, but only
     * if that device exists and is a Chip8918Driver. Other modes, or a missing device, still
     * update the value id, the field and the preference.
     */
    public final void setSoundMode(int mode) {
        CanbusUtil.setValue(0x65, mode);
        soundMode = mode;
        ImageDevice device = DeviceManager.getInstance().findDeviceByIndex(15);
        if (device != null && device instanceof Chip8918Driver) {
            switch (soundMode) {
                case 0:
                    ((Chip8918Driver) device).setVideoMode(-1);
                    break;
                case 1:
                    ((Chip8918Driver) device).setVideoMode(222);
                    break;
                case 2:
                    ((Chip8918Driver) device).setVideoMode(218);
                    break;
                case 3:
                    ((Chip8918Driver) device).setVideoMode(219);
                    break;
            }
        }
        if (prefs.loadInt(modeKey, 0) != soundMode) {
            prefs.setCachedInt(modeKey, soundMode);
        }
    }

    /**
     * pollTask uses these wrappers to replay saved values. Each calls the matching setter, so a
     * replay also re-sends the MCU frames from setBrightnessLevel and setSteerLevel.
     */
    private void applySoundMode(int value) {
        setSoundMode(value);
    }

    private void applyVolumeLevel(int value) {
        setVolumeLevel(value);
    }

    private void applySensitivityLevel(int value) {
        setStabilityLevel(value);
    }

    private void applySwitchEnabled(int value) {
        setSwitchEnabled(value);
    }

    private void applySteerLevel(int value) {
        setSteerLevel(value);
    }

    private void applyBrakeLevel(int value) {
        setBrakeLevel(value);
    }

    private void applyLightLevel(int value) {
        setBrightnessLevel(value);
    }

    /**
     * Returns stabilityLevel, the value saved under sensitivityKey. It is static so the tasks can
     * pass it to SoundManager.handleKeyCommand.
     */
    public static int getSensitivityLevel() {
        return stabilityLevel;
    }

    /**
     * Accessor for prefs, used by onInit and pollTask.
     */
    private PrefIntStringCache getPrefs() {
        return prefs;
    }

}
