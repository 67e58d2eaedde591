/*
 * Decodes vehicle-bus frames and drives the head unit's audio output, camera pages and stored
 * sound settings from them. parseFrame switches on the first byte of each frame. It turns door,
 * gear and park bits, camera angles, steering-key presses and text into CanbusFactory parameters,
 * key events, page launches or MainControl mode changes. sendValues takes setting commands: it
 * updates the static levels, publishes them and persists them in a preference cache, or forwards
 * them to the MCU. Runnables and listeners registered in onInit switch an output on or off through
 * platform-specific native calls as phone, navigation and source state change, and onRelease
 * unregisters the same set. When ChannelTable.eventBus fires, platformTask turns the output off
 * and schedules initTask, which re-sends the stored settings to the MCU on four runs.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.ControlHub.CanbusKeys;
import app.canbus2.ControlHub.CommandPackets;
import app.bluetooth.AppState.BtNotifiers;
import app.bluetooth.AppState.BtState;
import app.control2.VehicleState.ModelConfig;
import app.core.AppContext.AppConfig;
import app.core.AppContext.SystemController;
import app.core.AppContext.SystemServices;
import app.ipc.CanbusMessages;
import app.settings.AppContext2.ChannelTable;
import app.settings.AppContext2.DataState;
import app.settings.AppContext2.MainControl;
import app.sound.CarSettingsBus.EqChannels;
import app.sound.CarSettingsBus.EqState;
import app.sound.CarSettingsBus.SoundManager;
import app.util.AudioControl.AppLauncher;
import app.util.AudioControl.ModuleCallbackList;
import app.util.AudioControl.ObjectListener;
import app.util.AudioControl.PrefIntStringCache;
import app.util.AudioControl.SystemUtil;
import chip.Chip;
import com.valdetra.jni.ToolsJni;
import java.util.Locale;
import protocol.CanSender.SerialDeviceSetup;
import util.log.LogType;

/** Sound / Route Controller */
public class SoundRouteController extends BaseModule {
    /**
     * Static, so it is shared by every instance. When it is 1, steering-key codes 26, 21 and 22 in
     * frame 32 produce key events. Persisted under preference key 15.
     */
    public static int sideFlag;
    /**
     * Last seen bit 2 of payload byte 3 in frame 36, either 0 or 1. A change in this bit or in
     * sideGear starts the reverse enter/exit handling.
     */
    public int reverseGear;
    /**
     * Last seen bit 6 of the same byte. Exit handling needs both this and reverseGear to be 0.
     */
    public int sideGear;
    /**
     * Last seen bit 7 of payload byte 3 in frame 36. A change to 1 while not reversing opens the
     * camera view or sets mode 1.
     */
    public int parkingFlag;
    /**
     * Set when reverse entry launched the primary page. On exit, a key 6 press/release pair is
     * sent only if this is set and the page is still on top; the flag is then cleared.
     */
    public boolean jumpPending;
    /**
     * The same idea for the parking launch when rearMode is 1, checked when the parking bit
     * changes back.
     */
    public boolean pendingFlag;
    /**
     * Index into keyMap of the key currently held. 255 means no key is held, so a second release
     * sends nothing.
     */
    public int lastIndex;
    /**
     * EqState.channelCount captured on reverse entry on the "6318" real platform and handed back
     * to SoundManager.applyVolumeToAudio on exit.
     */
    public int savedVolume;
    /**
     * Key code from payload byte 2 of frame 32. It is kept after the frame is handled.
     */
    public int lastCommand;
    /**
     * Each row is {incoming key code, key code passed to CanbusKeys.sendKey}. The search in
     * parseFrame takes the first row whose column 0 matches.
     */
    public int[][] keyMap;
    /**
     * Previous payload byte 3 for key codes 8, 12 and 16. One field is shared by all three, so a 1
     * under one code followed by a 2 under another still counts as a 1→2 edge.
     */
    public int lastStatus;
    public Runnable platformTask;
    /**
     * Counts runs of initTask. It is 0 before platformTask runs, 5 once that task has scheduled
     * initTask, and 6 after initTask has removed itself. Parking handling in frame 36 acts only at
     * 6.
     */
    public int initStep;
    public Runnable initTask;

    public SoundRouteController() {
        reverseGear = 0;
        sideGear = 0;
        parkingFlag = 0;
        jumpPending = false;
        pendingFlag = false;
        savedVolume = 0;
        lastCommand = 0;
        keyMap = new int[][] { { 1, 34 }, { 2, 35 }, { 3, 32 }, { 4, 33 }, { 5, 82 }, { 6, 81 }, { 7, 80 }, { 8, 5 }, { 9, 54 }, { 10, -1 }, { 11, 18 }, { 12, 6 }, { 13, 55 }, { 14, 1 }, { 15, 38 }, { 16, 2 }, { 17, 18 }, { 18, 26 }, { 19, 50 }, { 20, 13 }, { 23, 3 }, { 24, 4 }, { 25, 16 }, { 26, 0 } };
        lastStatus = 0;
        // The cache is keyed by this class's simple name. Keys 10, 11, 15, 23, 24 and 25 hold
        // volume, fade, side flag, all-screen, reverse state and rear mode.
        prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
        initStep = 0;
        // Output-off order: the native output is switched off first, then initTask is queued, then
        // initStep is set to 5.
        platformTask = new Runnable() {
            public void run() {
                // The platform property value picks the native call and pin. Any value not listed
                // falls through to pin 5, and an unset property reads as "".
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
                CanbusKeys.addTask(initTask);
                // A start value of 5 makes the pre-decrement in initTask yield 4, 3, 2 and 1
                // before reaching 0, so the settings are re-sent on four runs.
                initStep = 5;
            }

        };
        initTask = new Runnable() {
            public void run() {
                // Example: from 5, runs one to four decrement to 4 through 1 and send. The fifth
                // run decrements to 0, removes the task and sets initStep to 6.
                if (--initStep > 0) {
                    // The accessory state is sent on every counted run; the rest is sent only when
                    // accOn is 1.
                    SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                    if (DataState.accOn == 1) {
                        SerialDeviceSetup.sendMcuData(227, 144, 2, 48, 0);
                        SerialDeviceSetup.sendMcuData(227, 144, 2, 56, 0);
                        SerialDeviceSetup.sendMcuData(227, 144, 2, 53, 0);
                        // Each load default matches the static field's initial value, so an empty
                        // cache re-applies 20, 36, 0, 0, 0 and 0. Each setter publishes its value
                        // and writes back only if the value differs.
                        applyVolume(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(10, 20));
                        applyFade(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(11, 36));
                        applySideFlag(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(15, 0));
                        applyAllScreenOn(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(23, 0));
                        applyReverseState(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(24, 0));
                        applyRearMode(SoundRouteController.this, getPrefs(SoundRouteController.this).loadInt(25, 0));
                        // The fade level is restored through SoundManager only when the car UI
                        // package is not on top and the current app id is not 13.
                        if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                            if (DataState.currentAppId != 13) {
                                SoundManager.handleKeyCommand(getFadeLevel());
                                SerialDeviceSetup.sendMcuData(227, 192, 2, 1, 0);
                            }
                        }
                    }
                } else {
                    CanbusKeys.removeTask(initTask);
                    initStep = 6;
                }
            }
        };
    }

    /**
     * The static helpers below only forward to the instance setters. The anonymous runnables call
     * them with SoundRouteController.this.
     */
    public static void applySideFlag(SoundRouteController controller, int flag) {
        controller.setSideFlag(flag);
    }

    public static void applyReverseState(SoundRouteController controller, int value) {
        controller.setReverseState(value);
    }

    public static void applyAllScreenOn(SoundRouteController controller, int value) {
        controller.setAllScreenOn(value);
    }

    public static void applySoundOf(SoundRouteController controller, boolean on) {
        controller.applySound(on);
    }

    public static PrefIntStringCache getPrefs(SoundRouteController controller) {
        return controller.prefs;
    }

    public static void applyVolume(SoundRouteController controller, int level) {
        controller.setVolumeLevel(level);
    }

    public static void applyFade(SoundRouteController controller, int level) {
        controller.setFadeLevel(level);
    }

    /**
     * prefs is registered before any task that reads it is attached. Every register or addTask
     * here has a matching unregister or removeTask in onRelease, so adding a subscription means
     * adding its removal there.
     */
    @Override
    public void onInit() {
        prefs.register();
        ChannelTable.eventBus.register(platformTask, 1);
        super.settings.packages = new String[] { "com.valdetra.canbus" };
        super.settings.enabled = 1;
        super.settings.autoStart = 1;
        super.settings.level = 0;
        super.settings.delay = 1;
        super.settings.priority = 0;
        super.settings.mode = 0;
        super.settings.flags = 0;
        super.settings.count = 0;
        super.settings.order = 0;
        super.settings.limit = 0;
        // The navigation queue timer, span queue, phone state, source channel, key listener and
        // screen channel each drive one of the runnables below that switch the output.
        EqChannels.timerT.register(naviSoundTask, 1);
        EqChannels.spanQueue.register(spanListener);
        BtNotifiers.phoneStateNotifier.register(navTask, 1);
        ChannelTable.channelA.register(sourceTask, 1);
        CanbusKeys.addListener(countdownTask);
        ChannelTable.channelZ.register(soundTask, 1);
        // resumeTask finishes a delayed reverse exit once delayCount runs out.
        CanbusKeys.addTask(resumeTask);
    }

    /**
     * For command 0 the low byte of ints[0] selects a setting, and ints[1] carries its value.
     * Commands 1 and 3 are forwarded straight to the MCU. Command 2 updates sound state before
     * forwarding, and command 6 is dispatched to widget slots. Any other command is ignored.
     */
    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                // Masking with 0xFF means that, for example, ints[0] = 509 (0x1FD) also selects
                // the volume setting, just as 253 does.
                if ((ints[0] & 0xFF) == 253) {
                    this.setVolumeLevel(ints[1]);
                    return;
                }
                if ((ints[0] & 0xFF) == 252) {
                    this.setFadeLevel(ints[1]);
                    return;
                }
                if ((ints[0] & 0xFF) == 247) {
                    this.setSideFlag(ints[1]);
                    return;
                }
                if ((ints[0] & 0xFF) == 244) {
                    this.setAllScreenOn(ints[1]);
                    return;
                }
                if ((ints[0] & 0xFF) == 243) {
                    this.setReverseState(ints[1]);
                    return;
                }
                if ((ints[0] & 0xFF) == 242) {
                    this.setRearMode(ints[1]);
                    return;
                }
                // Code 5 stores ints[1] as a system property and then continues to the generic MCU
                // forward below.
                if ((ints[0] & 0xFF) == 5) {
                    SystemProperties.set("persist.sys.lzmazdtype", new StringBuilder().append(ints[1]).toString());
                }
                // Any code not matched above is sent with the full ints[0], not the masked byte.
                SerialDeviceSetup.sendMcuData(227, 198, 2, ints[0], ints[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 144, 2, ints[0], ints[1]);
                return;
            case 2:
                // When ints[0] is 0, the fade level is restored unless the video-ignore property
                // is set, and the output is turned on if a phone state of 3, 4 or 5 finds it off.
                // Any other value arms a countdown of 15, which countdownTask decrements until it
                // restores the fade and turns the output off.
                if (ints[0] == 0) {
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        SoundManager.handleKeyCommand(volumeLevel);
                    }
                    int curState = BtState.phoneState;
                    if (curState == 3 || curState == 4 || curState == 5) {
                        if (!soundOn) {
                            this.applySound(true);
                        }
                    }
                } else {
                    this.countdown = 15;
                }
                // For ints[0] equal to 1, the packet is withheld if any CommandPackets delay or
                // the center level is non-zero, or if flagQ is set. Every other value is always
                // forwarded.
                boolean flagF = true;
                if (ints[0] == 1) {
                    if (CommandPackets.delayT != 0 || CommandPackets.delayR != 0 || CommandPackets.centerLevel != 0 || CommandPackets.flagQ) {
                        flagF = false;
                    }
                }
                if (flagF) {
                    SerialDeviceSetup.sendMcuData(227, 192, 2, ints[0], ints[1]);
                }
                return;
            case 3:
                SerialDeviceSetup.sendMcuData(227, 200, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                return;
            case 6:
                // Forwarded only while CanBusState.stepD is 1, using id 1001.
                if (CanBusState.stepD == 1) {
                    ModuleCallbackList.dispatchInt(CanBusState.widgetSlots, 1001, ints[0]);
                }
                break;
        }
    }

    /**
     * The frame type is at data[offset], and the payload starts at offset+2; offset+1 is not read.
     * Java bytes are signed, so multi-bit values are masked with 0xFF. Single bits use >> then &
     * 1, which gives the same bit either way.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        int byteVal;
        final byte[] pf = data;
        final int startOffset = offset;
        switch (pf[startOffset]) {
            case 36: {
                byteVal = pf[startOffset + 2];
                // CanBusState.reverseFlag swaps which of bits 7 and 6 goes to parameter 2 and
                // which to parameter 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, byteVal >> 7 & 0x1);
                    CanbusFactory.sendParam(1, byteVal >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, byteVal >> 6 & 0x1);
                    CanbusFactory.sendParam(1, byteVal >> 7 & 0x1);
                }
                CanbusFactory.sendParam(4, byteVal >> 5 & 0x1);
                CanbusFactory.sendParam(3, byteVal >> 4 & 0x1);
                CanbusFactory.sendParam(5, byteVal >> 3 & 0x1);
                CanbusFactory.sendParam(0, byteVal >> 2 & 0x1);
                // Parameters 102, 98 and 106 are sent as single-element arrays; the others are
                // sent as plain ints.
                CanbusFactory.sendParam(102, new int[] { pf[startOffset + 3] >> 5 & 0x1 });
                CanbusFactory.sendParam(104, pf[startOffset + 3] >> 3 & 0x1);
                // Both gear bits are compared with their stored values, and the block below runs
                // only when at least one changed. Example: stored 0/0 and payload byte 3 = 0x04
                // give reverseGear 1 and sideGear 0, which takes the entry branch.
                if (reverseGear == (pf[startOffset + 3] >> 2 & 0x1) && sideGear == (pf[startOffset + 3] >> 6 & 0x1)) {
                } else {
                    reverseGear = (pf[startOffset + 3] >> 2 & 0x1);
                    sideGear = (pf[startOffset + 3] >> 6 & 0x1);
                    // All enter/exit handling is skipped while DataState.backFlag is non-zero, but
                    // the new gear values are still stored.
                    if (DataState.backFlag == 0) {
                        if (!(reverseGear == 1 || sideGear == 1)) {
                            if (reverseGear == 0 && sideGear == 0) {
                                // With reverseState 0 the exit runs immediately. Otherwise
                                // delayCount is set to 10 and resumeTask runs the exit once the
                                // count reaches 0.
                                if (reverseState == 0) {
                                    // Off the "6318" real platform the chip's reversing flag is
                                    // cleared; on it, the volume saved at entry is restored
                                    // instead.
                                    if (!"6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                        ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, false);
                                    } else if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                        SoundManager.applyVolumeToAudio(savedVolume);
                                    }
                                    SystemServices.getLogger().log(LogType.CANBUS, "Out iJumppage = " + jumpPending + " ----JumpPage.isCarUiTop() = " + AppLauncher.isCurrentPageTop());
                                    // The sleeps block the thread that delivered the frame: 100 ms
                                    // before the key 6 pair, then 350 ms before clearing the
                                    // video-ignore property and publishing parameter 117 as 0.
                                    if (jumpPending) {
                                        SystemServices.getLogger().log(LogType.CANBUS, "Out 111 iJumppage = " + jumpPending + " ----JumpPage.isCarUiTop() = " + AppLauncher.isCurrentPageTop());
                                        if (AppLauncher.isCurrentPageTop()) {
                                            SystemServices.getLogger().log(LogType.CANBUS, "Out 2222 iJumppage = " + jumpPending + " ----JumpPage.isCarUiTop() = " + AppLauncher.isCurrentPageTop());
                                            SystemController.sleepQuietly(100L);
                                            CanbusKeys.sendKey(6, 0);
                                            CanbusKeys.sendKey(6, 1);
                                        }
                                        SystemController.sleepQuietly(350L);
                                        SystemProperties.set("persist.lesc.video.ignore", "false");
                                        CanbusFactory.sendParam(117, 0);
                                    }
                                    // Cleared even when no page was launched, so a later exit does
                                    // not send the key 6 pair.
                                    jumpPending = false;
                                } else {
                                    delayCount = 10;
                                }
                            }
                        } else {
                            // Entry path, taken when either gear bit is 1.
                            SystemServices.getLogger().log(LogType.CANBUS, "Enter mbackCar = " + reverseGear + " ----JumpPage.isCarUiTop = " + AppLauncher.isCurrentPageTop());
                            // If the primary page is not already on top, parameter 117 is set to
                            // 1, jumpPending is marked and the video-ignore property is set, then
                            // the page is launched after 200 ms.
                            if (!AppLauncher.isCurrentPageTop()) {
                                CanbusFactory.sendParam(117, 1);
                                jumpPending = true;
                                SystemProperties.set("persist.lesc.video.ignore", "true");
                                SystemController.sleepQuietly(200L);
                                AppLauncher.launchPrimary();
                            }
                            SystemServices.getLogger().log(LogType.CANBUS, "Enter iJumppage = " + jumpPending + " ----JumpPage.isCarUiTop() = " + AppLauncher.isCurrentPageTop());
                            // Mode 0 is set on every entry, whether or not a page was launched.
                            MainControl.setMode(0);
                            if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                // When EqState.xPosition is 0, the applied value is channelCount *
                                // rawRange / spanLimit + 0.5 cast to int; otherwise 0 is applied.
                                // channelCount is kept for the exit path.
                                float defaultV = EqState.xPosition == 0 ? EqState.channelCount * EqState.rawRange / EqState.spanLimit + 0.5f : 0;
                                savedVolume = EqState.channelCount;
                                SoundManager.applyVolumeToAudio((int) defaultV);
                            } else if (!"6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", "")) && reverseGear == 1) {
                                ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, true);
                            }
                        }
                    }
                }
                // Parking is handled only when bit 7 changed, independently of the gear block
                // above.
                if (parkingFlag == (pf[startOffset + 3] >> 7 & 0x1)) {
                } else {
                    parkingFlag = (pf[startOffset + 3] >> 7 & 0x1);
                    // This branch needs the park bit set, no reverse and initTask finished. In
                    // every other case the else branch runs, including park set while reversing.
                    if (parkingFlag == 1 && reverseGear == 0 && initStep == 6) {
                        if (rearMode == 1) {
                            if (!AppLauncher.isCurrentPageTop()) {
                                pendingFlag = true;
                                AppLauncher.launchPrimary();
                            }
                        } else {
                            MainControl.setMode(1);
                        }
                    } else {
                        // With rearMode 1, a pending parking launch is undone by a key 6 pair only
                        // if the page is still on top. Otherwise the mode is reset to 0.
                        if (rearMode == 1) {
                            if (pendingFlag) {
                                if (AppLauncher.isCurrentPageTop()) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                            }
                            pendingFlag = false;
                        } else {
                            MainControl.setMode(0);
                        }
                    }
                }
                break;
            }
            case 35: {
                int angleLeft = offset + 2;
                int anglePerLevelG = pf[angleLeft] & 0xFF;
                int brakePoint = pf[offset + 3] & 0xFF;
                int dirCode = pf[offset + 4] & 0xFF;
                int hasData = pf[offset + 5] & 0xFF;
                // When all four bytes are 0, mode 0 is set. Any difference from the previous four
                // bytes while parked and not reversing sets mode 1, sets CommandPackets.countdownK
                // to 8 and queues its countdownTask.
                if (anglePerLevelG != 0 || brakePoint != 0 || dirCode != 0 || hasData != 0) {
                    if (CommandPackets.defaultLevelG != anglePerLevelG || CommandPackets.defaultLevelH != brakePoint || CommandPackets.defaultLevelI != dirCode || CommandPackets.defaultLevelJ != hasData) {
                        if (parkingFlag == 1 && reverseGear == 0) {
                            MainControl.setMode(1);
                            CommandPackets.countdownK = 8;
                            CanbusKeys.addTask(CommandPackets.countdownTask);
                        }
                    }
                } else {
                    MainControl.setMode(0);
                }
                // The stored bytes are updated on every frame, so only a change between
                // consecutive frames triggers mode 1.
                CommandPackets.defaultLevelG = anglePerLevelG;
                CommandPackets.defaultLevelH = brakePoint;
                CommandPackets.defaultLevelI = dirCode;
                CommandPackets.defaultLevelJ = hasData;
                // Payload bytes 2 and 5 go through encodeAngle and bytes 3 and 4 through
                // encodeDirection, feeding setters A, A, C and C in that order.
                MainControl.setAngleA(CommandPackets.encodeAngle(pf[angleLeft] & 0xFF));
                MainControl.setDirectionA(CommandPackets.encodeDirection(pf[offset + 3] & 0xFF));
                MainControl.setAngleC(CommandPackets.encodeDirection(pf[offset + 4] & 0xFF));
                MainControl.setDirectionC(CommandPackets.encodeAngle(pf[offset + 5] & 0xFF));
                break;
            }
            case 32: {
                lastCommand = (pf[startOffset + 2] & 0xFF);
                // Linear search. If no row matches, idx ends at keyMap.length, which the default
                // branch checks before indexing.
                int idx = 0;
                while (idx < keyMap.length) {
                    if (lastCommand == keyMap[idx][0]) {
                        if (lastCommand != 0) {
                            lastIndex = idx;
                        }
                        break;
                    } else {
                        idx = idx + 1;
                    }
                }
                // Codes 8, 10, 12 to 16, 21, 22 and 26 have their own handling below. Every other
                // code is treated as a press when byte 3 is 1 and a release when it is 0.
                switch (lastCommand) {
                    case 8: {
                        // Acts only when the status byte changed. With the car UI on top, a 1→2
                        // change sends a key 5 pair if neither gear bit is set. Otherwise, 1→2
                        // launches the primary page and 1→0 sends a key 5 pair.
                        if (lastStatus != pf[startOffset + 3]) {
                            if (AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                    if (reverseGear == 0 && sideGear == 0) {
                                        CanbusKeys.sendKey(5, 0);
                                        CanbusKeys.sendKey(5, 1);
                                    }
                                }
                            } else if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                AppLauncher.launchPrimary();
                            } else if (pf[startOffset + 3] == 0 && lastStatus == 1) {
                                CanbusKeys.sendKey(5, 0);
                                CanbusKeys.sendKey(5, 1);
                            }
                            lastStatus = pf[startOffset + 3];
                        }
                        break;
                    }
                    case 10: {
                        // Codes 10, 14, 15 and 13 act only on status 1 and only while the car UI
                        // package is not on top. Code 10 launches the primary page; the others
                        // send a fixed key press/release pair.
                        if ((pf[startOffset + 3] & 0xff) == 1) {
                            if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                AppLauncher.launchPrimary();
                            }
                        }
                        break;
                    }
                    case 14: {
                        if ((pf[startOffset + 3] & 0xff) == 1) {
                            if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                CanbusKeys.sendKey(1, 0);
                                CanbusKeys.sendKey(1, 1);
                            }
                        }
                        break;
                    }
                    case 15: {
                        if ((pf[startOffset + 3] & 0xff) == 1) {
                            if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                CanbusKeys.sendKey(38, 0);
                                CanbusKeys.sendKey(38, 1);
                            }
                        }
                        break;
                    }
                    case 13: {
                        if ((pf[startOffset + 3] & 0xff) == 1) {
                            if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                CanbusKeys.sendKey(55, 0);
                                CanbusKeys.sendKey(55, 1);
                            }
                        }
                        break;
                    }
                    case 26: {
                        // Codes 26, 21 and 22 act only when sideFlag is 1 and the status is 1,
                        // sending keys 12, 7 and 8.
                        if (sideFlag == 1) {
                            if ((pf[startOffset + 3] & 0xff) == 1) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                        break;
                    }
                    case 21: {
                        if (sideFlag == 1) {
                            if ((pf[startOffset + 3] & 0xff) == 1) {
                                CanbusKeys.sendKey(7, 0);
                                CanbusKeys.sendKey(7, 1);
                            }
                        }
                        break;
                    }
                    case 22: {
                        if (sideFlag == 1) {
                            if ((pf[startOffset + 3] & 0xff) == 1) {
                                CanbusKeys.sendKey(8, 0);
                                CanbusKeys.sendKey(8, 1);
                            }
                        }
                        break;
                    }
                    case 16: {
                        // The same as code 8, but without the 1→0 key 5 pair when the car UI is
                        // not on top.
                        if (lastStatus != pf[startOffset + 3]) {
                            if (AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                    if (reverseGear == 0 && sideGear == 0) {
                                        CanbusKeys.sendKey(5, 0);
                                        CanbusKeys.sendKey(5, 1);
                                    }
                                }
                            } else if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                AppLauncher.launchPrimary();
                            }
                            lastStatus = pf[startOffset + 3];
                        }
                        break;
                    }
                    case 12: {
                        // The same handling as code 8.
                        if (lastStatus != pf[startOffset + 3]) {
                            if (AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                    if (reverseGear == 0 && sideGear == 0) {
                                        CanbusKeys.sendKey(5, 0);
                                        CanbusKeys.sendKey(5, 1);
                                    }
                                }
                            } else if (pf[startOffset + 3] == 2 && lastStatus == 1) {
                                AppLauncher.launchPrimary();
                            } else if (pf[startOffset + 3] == 0 && lastStatus == 1) {
                                CanbusKeys.sendKey(5, 0);
                                CanbusKeys.sendKey(5, 1);
                            }
                            lastStatus = pf[startOffset + 3];
                        }
                        break;
                    }
                    default: {
                        // Example: code 1 with status 1 matches row 0, so key 34 is sent with 0
                        // and lastIndex becomes 0. A later frame with status 0 sends key 34 with 1
                        // and resets lastIndex to 255. An unmatched code with status 1 sends
                        // nothing.
                        int stateBit = pf[startOffset + 3] & 0xFF;
                        if (stateBit == 1) {
                            if (idx < keyMap.length) {
                                CanbusKeys.sendKey(keyMap[idx][1], 0);
                            }
                        } else if (stateBit == 0) {
                            // 255 marks that no key is held, so a repeated release sends nothing.
                            if (lastIndex < keyMap.length && lastIndex != 255) {
                                CanbusKeys.sendKey(keyMap[lastIndex][1], 1);
                            }
                            lastIndex = 255;
                        }
                        break;
                    }
                }
                break;
            }
            case 53: {
                // Bits 2 to 5 of payload byte 2 go to parameters 98 to 101. Bits 5 and 4 are also
                // passed to CommandPackets.handleButtons.
                CanbusFactory.sendParam(98, new int[] { pf[startOffset + 2] >> 2 & 0x1 });
                CanbusFactory.sendParam(99, pf[startOffset + 2] >> 3 & 0x1);
                CanbusFactory.sendParam(100, pf[startOffset + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(101, pf[startOffset + 2] >> 5 & 0x1);
                CommandPackets.handleButtons(pf[startOffset + 2] >> 5 & 0x1, pf[startOffset + 2] >> 4 & 0x1, 0);
                // A big-endian 16-bit value: & 0xFF00 drops the sign extension of the shifted
                // byte. Example: byte 6 = 0x01 and byte 7 = 0x2C give 300. Bytes 13 and 14 are
                // combined the same way for parameter 106.
                CanbusFactory.sendParam(107, (pf[startOffset + 6] << 8 & 0xFF00) | (pf[startOffset + 7] & 0xFF));
                CanbusFactory.sendParam(106, new int[] { (pf[startOffset + 13] << 8 & 0xFF00) | (pf[startOffset + 14] & 0xFF) });
                break;
            }
            case 56: {
                CanbusFactory.sendParam(112, pf[startOffset + 3] & 0xFF);
                CanbusFactory.sendParam(116, pf[startOffset + 4] & 0xFF);
                break;
            }
            case 34: {
                MainControl.setAngleB(CommandPackets.encodeAngle(pf[startOffset + 2] & 0xFF));
                MainControl.setDirectionB(CommandPackets.encodeDirection(pf[startOffset + 3] & 0xFF));
                MainControl.setDirectionD(CommandPackets.encodeDirection(pf[startOffset + 4] & 0xFF));
                MainControl.setAngleD(CommandPackets.encodeAngle(pf[startOffset + 5] & 0xFF));
                break;
            }
            case 41: {
                // Byte 3 is passed signed. Bit 0 of byte 2 is inverted, so 1 sends 0 and 0 sends
                // 1.
                CanbusFactory.sendSteerAngleRaw(pf[startOffset + 3], 0, (pf[startOffset + 2] & 0x1) == 1 ? 0 : 1, 50);
                break;
            }
            case 48: {
                // len counts from offset and includes the two header bytes, so the text is len - 2
                // bytes decoded with the platform default charset. len below 2 makes the String
                // constructor throw.
                CanbusFactory.setDisplayName(new String(pf, startOffset + 2, len - 2));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mirrors onInit, and also removes initTask in case it is still queued.
     */
    @Override
    public void onRelease() {
        prefs.release();
        CanbusKeys.removeTask(resumeTask);
        ChannelTable.eventBus.unregister(platformTask);
        CanbusKeys.removeTask(initTask);
        EqChannels.timerT.unregister(naviSoundTask);
        BtNotifiers.phoneStateNotifier.unregister(navTask);
        ChannelTable.channelA.unregister(sourceTask);
        CanbusKeys.removeListener(countdownTask);
        ChannelTable.channelZ.unregister(soundTask);
        EqChannels.spanQueue.unregister(spanListener);
    }

    /**
     * Does nothing while accessory power is off and leaves soundOn unchanged, so the next call
     * with the same value after power returns still does nothing. Otherwise it acts only on a
     * change, selecting the native call and pin by platform value and passing 1 for on, 0 for off.
     */
    public final void applySound(boolean on) {
        if (DataState.accOn == 0) return;
        SystemServices.getLogger().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.soundOn);
        if (this.soundOn != on) {
            this.soundOn = on;
            SystemServices.getLogger().log(LogType.CANBUS, "SoundChangeTo 222222=== " + this.soundOn);
            String platform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_31_fan_en(1);
                } else {
                    ToolsJni.cmd_31_fan_en(0);
                }
            } else if ("6316".equals(platform) || "6312".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                }
            } else if ("6315".equals(platform) || "6318".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                }
            } else if (this.soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
        }
    }

    public PrefIntStringCache prefs;

    /**
     * Preference keys for the settings. The setters and initTask use the literal numbers, not
     * these fields.
     */
    public final int volumeKey = 10;
    public final int fadeKey = 11;
    public final int sideKey = 15;
    public final int allScreenKey = 23;
    public final int reverseKey = 24;
    public final int rearKey = 25;
    /**
     * Static defaults that match the loadInt defaults. They are shared across instances and read
     * by the key, reverse and fade logic.
     */
    public static int volumeLevel = 20;
    public static int fadeLevel = 36;
    public static int allScreenOn = 0;
    public static int reverseState = 0;
    /**
     * Set to 10 when a delayed reverse exit begins and counted down by resumeTask.
     */
    public static int delayCount;
    public static int rearMode = 0;
    /**
     * Counts countdownTask runs while the camera view is shown, so a packet goes out on every
     * second run.
     */
    public int cameraTicks = 0;

    /**
     * Runs only while backFlag is 0 and reverseState is 1. expired is true only on the run whose
     * decrement reaches 0. Example: from 10, the tenth run expires, and later runs see 0 and do
     * nothing until the count is reset.
     */
    public Runnable resumeTask = new Runnable() {
        public void run() {
            if (DataState.backFlag == 0) {
                if (SoundRouteController.getReverseState() == 1) {
                    boolean expired = false;
                    if (SoundRouteController.getDelayCount() > 0) {
                        SoundRouteController.decrementDelay();
                        expired = SoundRouteController.getDelayCount() <= 0;
                    }
                    if (expired) {
                        // The delayed exit proceeds only if both gear bits are still 0. It repeats
                        // the immediate exit with 100 ms and 250 ms waits but without publishing
                        // parameter 117.
                        if (reverseGear == 0) {
                            if (sideGear == 0) {
                                if (!"6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                    ((Chip) ModelConfig.moduleImpl).applyReversingFlag(2, false);
                                }
                                SystemController.sleepQuietly(100L);
                                if (SoundRouteController.isJumpPending(SoundRouteController.this) && AppLauncher.isCurrentPageTop()) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                                if ("6318".equals(SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                                    SoundManager.applyVolumeToAudio(savedVolume);
                                }
                                SystemController.sleepQuietly(250L);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
                                SoundRouteController.setJumpPending(SoundRouteController.this, false);
                            }
                        }
                    }
                }
            }
        }
    };

    public static boolean isJumpPending(SoundRouteController controller) {
        return controller.jumpPending;
    }

    public static boolean setJumpPending(SoundRouteController controller, boolean pending) {
        controller.jumpPending = pending;
        return pending;
    }

    public static int getFadeLevel() {
        return fadeLevel;
    }

    public static int decrementDelay() {
        // Post-decrement: returns the value before it is lowered.
        return delayCount--;
    }

    public static int getDelayCount() {
        return delayCount;
    }

    public static void applyRearMode(SoundRouteController controller, int mode) {
        controller.setRearMode(mode);
    }

    public Runnable soundTask = new Runnable() {
        public void run() {
            // DataState.screenState 0 or 1 is published as parameter 99; other values are ignored.
            // Parameter 99 is also written from bit 3 of frame 53.
            switch (DataState.screenState) {
                case 0:
                    CanbusFactory.sendParam(99, 0);
                    break;
                case 1:
                    CanbusFactory.sendParam(99, 1);
                    break;
            }
        }
    };

    public Runnable countdownTask = new Runnable() {
        public void run() {
            // Decrements the countdown armed by sendValues command 2. Only the run that reaches 0
            // restores the fade and turns the output off, and only if the current app id is not
            // 13.
            if (SoundRouteController.this.countdown > 0) {
                SoundRouteController controller = SoundRouteController.this;
                int remaining = controller.countdown;
                remaining--;
                controller.countdown = remaining;
                if (remaining == 0) {
                    if (DataState.currentAppId != 13) {
                        SoundManager.handleKeyCommand(getFadeLevel());
                        if (SoundRouteController.this.soundOn) {
                            applySoundOf(SoundRouteController.this, false);
                        }
                    }
                }
            }
            // While the camera package is on top or the show property is true, every second run
            // sends the MCU packet and resets the tick count.
            if (AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                SoundRouteController.this.cameraTicks++;
                if (SoundRouteController.this.cameraTicks >= 2) {
                    SerialDeviceSetup.sendMcuData(227, 144, 2, 41, 0);
                    SoundRouteController.this.cameraTicks = 0;
                }
            }
        }
    };

    public Runnable navTask = new Runnable() {
        public void run() {
            // Acts only when app id 13 is current or the car UI is on top. Phone states 3, 4 and 5
            // turn the output on; any other state turns it off.
            if (DataState.currentAppId == 13 || AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                int curState = BtState.phoneState;
                if (curState == 3 || curState == 4 || curState == 5) {
                    applySoundOf(SoundRouteController.this, true);
                } else {
                    applySoundOf(SoundRouteController.this, false);
                }
            }
        }
    };

    public int countdown = 0;

    /**
     * Starts at 0xFF so the first run of sourceTask records the current app id.
     */
    public static int lastSource = 0xFF;

    public Runnable sourceTask = new Runnable() {
        public void run() {
            // On a change to an app other than 13, the fade is restored if the previous app was
            // 13, and the output is turned off. A change to 13 is only recorded.
            if (SoundRouteController.lastSource != DataState.currentAppId) {
                if (DataState.currentAppId != 13) {
                    if (SoundRouteController.lastSource == 13) {
                        SoundManager.handleKeyCommand(getFadeLevel());
                    }
                    if (SoundRouteController.this.soundOn) {
                        applySoundOf(SoundRouteController.this, false);
                    }
                }
                SoundRouteController.lastSource = DataState.currentAppId;
            }
        }
    };

    public int naviSound = 0;

    public Runnable naviSoundTask = new Runnable() {
        public void run() {
            // With app 13 current, a queue length of 0 turns the output off only if
            // DataState.naviGate is 0, and 1 turns it on. Other lengths leave it unchanged. With
            // any other app the output is turned off.
            SoundRouteController.this.naviSound = EqState.queueLength;
            SystemServices.getLogger().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + EqState.queueLength);
            if (DataState.currentAppId == 13) {
                if (EqState.queueLength == 0) {
                    if (DataState.naviGate == 0) {
                        applySoundOf(SoundRouteController.this, false);
                    }
                } else if (EqState.queueLength == 1) {
                    applySoundOf(SoundRouteController.this, true);
                }
            } else if (SoundRouteController.this.soundOn) {
                applySoundOf(SoundRouteController.this, false);
            }
        }
    };

    public int canbusSound = 0;

    public boolean pendingSwitch;
    public boolean soundOn;
    public boolean unusedFlag;

    private final ObjectListener spanListener = new ObjectListener() {
        @Override
        public void onEvent(Object event) {
            int phoneState = BtState.phoneState;
            // Acts only when EqState.tempTrack changed. During phone states 3 to 5 the new value
            // is recorded and nothing else happens.
            if (SoundRouteController.this.canbusSound != EqState.tempTrack) {
                SoundRouteController.this.canbusSound = EqState.tempTrack;
                if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                } else if (DataState.currentAppId == 13) {
                    // Track 0 turns the output off only while the navigation queue is empty. Track
                    // 1 turns it on.
                    if (EqState.tempTrack == 0) {
                        if (EqState.queueLength == 0) {
                            applySoundOf(SoundRouteController.this, false);
                        }
                    } else if (EqState.tempTrack == 1) {
                        applySoundOf(SoundRouteController.this, true);
                    }
                } else if (SoundRouteController.this.soundOn) {
                    applySoundOf(SoundRouteController.this, false);
                }
            }
        }
    };

    /**
     * Publishes the value as parameter 0x6D, then stores it. It writes to the cache only when the
     * value differs from the stored one; e.g. stored 20 and level 20 cause no write.
     */
    public final void setVolumeLevel(int level) {
        CanbusFactory.sendParam(0x6D, level);
        volumeLevel = level;
        if (prefs.loadInt(10, 20) != volumeLevel) {
            prefs.setCachedInt(10, volumeLevel);
        }
    }

    public final void setFadeLevel(int level) {
        CanbusFactory.sendParam(0x6E, level);
        fadeLevel = level;
        if (prefs.loadInt(11, 36) != fadeLevel) {
            prefs.setCachedInt(11, fadeLevel);
        }
    }

    public final void setSideFlag(int flag) {
        CanbusFactory.sendParam(0x6F, flag);
        sideFlag = flag;
        if (prefs.loadInt(15, 0) != sideFlag) {
            prefs.setCachedInt(15, sideFlag);
        }
    }

    public final void setAllScreenOn(int v) {
        CanbusFactory.sendParam(0x71, v);
        allScreenOn = v;
        if (prefs.loadInt(23, 0) != allScreenOn) {
            // Mirrored to a system property only when the stored value changes. Locale.US keeps
            // the digits ASCII.
            SystemProperties.set("persist.sys.allscreenon", String.format(Locale.US, "%d", allScreenOn));
            prefs.setCachedInt(23, allScreenOn);
        }
    }

    public static int getReverseState() {
        return reverseState;
    }

    public final void setReverseState(int v) {
        CanbusFactory.sendParam(0x73, v);
        reverseState = v;
        if (prefs.loadInt(24, 0) != reverseState) {
            prefs.setCachedInt(24, reverseState);
        }
    }

    public final void setRearMode(int mode) {
        CanbusFactory.sendParam(0x72, mode);
        rearMode = mode;
        if (prefs.loadInt(25, 0) != rearMode) {
            prefs.setCachedInt(25, rearMode);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int offset, int param) {
        // Accepts offsets 0 to 117 and silently ignores any other.
        if (offset < 0 || offset >= 118) {
            return;
        }
        ModuleCallbackList.sendInts(request, offset, CanBusState.slotValues[offset]);
    }
}
