/*
 * parseFrame turns each incoming frame into params, key events, radar display changes and screen
 * switches, while cmd takes app commands and either stores them through the setters or forwards
 * them to the MCU with writeMcu. onInit registers the listeners and tasks on ACC, navigation
 * sound, voice queue, phone state, app id and lamplet events, and onRelease must undo each
 * registration with the matching call. Every ACC-on notification runs platformTask, which restarts
 * countdownTask; until that cycle ends, countdown is not 6, and this blocks the park and frame 55
 * screen launches. The setters write static fields shared by every instance. The frame state in
 * hostMode, brakeFlag, reverseFlag, parkFlag and canbusType is read again by the tasks, so frames,
 * commands and tasks all act on one shared state.
 */
package module.canbus;

import module.canbus.analysis.Type1Xp1Data;

import module.sound.DataSound;

import module.sound.EventSound;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;

import com.valdetra.jni.ToolsJni;

import java.util.Locale;

import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import app.sound.EqChannels;
import app.sound.EqState;
import module.sound.HandlerSound;
import util.JumpPage;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;
import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * Decodes one CAN bus protocol in parseFrame, applies or forwards app commands in sendValues,
 * resends the stored setup after each platform event and drives a sound output from call,
 * navigation and app state.
 */
public class CAR_0453_LZ_BBA_All extends BaseModule {

    /**
     * Picture values set by setPictureSettings and kept equal to the settingsStore slots
     * nineteenId to twentyTwoId. Like the other static fields here, they are shared by every
     * instance of this class, so a second instance reads and overwrites the same settings.
     */
    public static int brightness = 50;
    public static int contrast = 128;
    public static int saturation = 128;
    public static int hue = 128;
    /**
     * Mirrored in persist.sys.allscreenon by setAllScreenOn whenever the stored value changes.
     */
    public static int allScreenOn = 0;
    /**
     * Chooses how the volume is restored when brake and reverse clear in frame 36: 0 restores at
     * once, and any other value loads backDelayTime instead. backDelayTask only acts while this is
     * exactly 1.
     */
    public static int sleepState = 0;
    /**
     * Countdown owned by backDelayTask: frame 36 loads 10, and each backDelayTask run that passes
     * the screen and sleepState checks takes one off.
     */
    public static int backDelayTime = 0;
    public static int sideCamMode = 0;
    /**
     * Also sent to the MCU as selector 128 of the 198 packet on every setCameraType call.
     */
    public static int cameraType = 0;
    public static int wheelBtnMode = 0;
    /**
     * App id seen on the previous appIdTask run, used to detect leaving app 13.
     */
    public static int prevAppId = 255;
    /**
     * When nonzero, timeoutTask and appIdTask may send the 202 camera packet; 0 suppresses the
     * packet while the mix level is still applied.
     */
    public static int radarState = 0;
    /**
     * Sent as the first byte of the 202 packet, replaced by 3 when it is 0 and mirrorState is 1.
     */
    public static int radarLevel = 0;
    /**
     * Second byte of the 202 packet; its default 8 is also the default used when threeId is read
     * and compared.
     */
    public static int guideFlag = 8;
    /**
     * cameraAngle and audioMode are packed into the third byte of the 202 packet, and volumeMode
     * is sent as its fourth byte.
     */
    public static int cameraAngle = 0;
    public static int audioMode = 0;
    public static int volumeMode = 1;
    /**
     * Last mode given to setMode; values 0 to 3 also reconfigure image device 15.
     */
    public static int mode = 0;
    /**
     * Sent as params masked to 16 bits and mirrored in the persist.sys.width and
     * persist.sys.height properties.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Mix level handed to HandlerSound.handleTempMute by cmd 2 when its value is 0.
     */
    public static int timeout = 20;
    /**
     * Mix level handed to HandlerSound.handleTempMute by timeoutTask, appIdTask and the
     * countdownTask resend.
     */
    public static int delayTime = 30;
    public static int frontCamMode = 0;
    public static int sideCam = 0;
    public static int lightLevel = 0;
    /**
     * Only the value 1 lets frame 32 ids 21, 22 and 26 send keys 7, 8 and 12.
     */
    public static int gearState = 0;
    public static int mirrorState = 0;
    public static int guideState = 0;
    public static int tintLevel = 0;
    /**
     * Index into buttonMap of the last pressed button, or 255 when none is held. It starts at 255.
     */
    public int pendingButton = 255;
    /**
     * brakeFlag, reverseFlag and parkFlag hold bits 2, 6 and 7 of byte n+3 of frame 36. They start
     * at 0, so the first frame with any of these bits set counts as a change.
     */
    public int brakeFlag = 0;
    public int reverseFlag = 0;
    public int parkFlag = 0;
    /**
     * True only while frame 36 itself opened the car UI for brake or reverse. It decides whether
     * key 6 is sent when both flags clear, either in frame 36 or in backDelayTask.
     */
    public boolean videoIgnored = false;
    /**
     * True only while the park path in frame 36 opened the car UI, so leaving park sends key 6
     * only for a screen that this class opened.
     */
    public boolean wasVideoOn = false;
    /**
     * Unscaled source volume captured on entering brake or reverse, and restored by frame 36 or
     * backDelayTask once both flags clear.
     */
    public int savedVolume = 0;
    /**
     * Id byte n+2 of the latest frame 32, kept after the frame has been handled.
     */
    public int lastCmdId = 0;
    /**
     * Pairs of {bus button id, key code}, searched linearly in frame 32. Ids must stay unique
     * because the search stops at the first match. A -1 key code is passed to sendKey as it is.
     */
    public int[][] buttonMap;
    /**
     * Last raw state byte seen for ids 8, 12 and 16, kept as a signed value. It starts at 0, so a
     * first state of 0 is not treated as an edge.
     */
    public int lastRawCmd = 0;
    /**
     * Signed byte n+2 of the latest frame 55. In a hostMode other than 0, countdownTask needs it
     * to equal 2 before it applies the mix level.
     */
    public int canbusType = -1;
    /**
     * Byte n+14 of frame 53, or -1 until that frame arrives. Since -1 is neither 0 nor 1, every
     * hostMode test for 1 fails and frame 39 is still decoded.
     */
    public int hostMode = -1;
    /**
     * Bit 7 of frame 56, written only in hostMode 0. Its initial -1 keeps frame 55 from opening
     * the car video until frame 56 has reported 0.
     */
    public int reverseState = -1;
    /**
     * Set by every frame 53 and cleared by platformTask.
     */
    public boolean initialized = false;
    /**
     * Fixed keys into settingsStore. Changing one means values stored under the old key are no
     * longer read.
     */
    public final int oneId = 1;
    public final int twoId = 2;
    public final int threeId = 3;
    public final int fourId = 4;
    public final int fiveId = 5;
    public final int sixId = 6;
    public final int sevenId = 7;
    public final int eightId = 8;
    public final int nineId = 9;
    public final int tenId = 10;
    public final int elevenId = 11;
    public final int twelveId = 12;
    public final int thirteenId = 13;
    public final int fourteenId = 14;
    public final int fifteenId = 15;
    public final int sixteenId = 16;
    public final int seventeenId = 17;
    public final int eighteenId = 18;
    public final int nineteenId = 19;
    public final int twentyId = 20;
    public final int twentyOneId = 21;
    public final int twentyTwoId = 22;
    public final int twentyThreeId = 23;
    public final int twentyFourId = 24;
    public final int twentyFiveId = 25;
    public final int twentySixId = 26;
    public final int twentySevenId = 27;
    /**
     * A 32-slot store whose keys are the oneId to twentySevenId constants.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    public CAR_0453_LZ_BBA_All() {
        // Ids 21, 22 and 26 are absent, so presses of those ids never change pendingButton, and
        // ids 9, 10 and 36 map to -1. Several ids share a key code: 1 and 30 both map to 34, 5 and
        // 25 to 16, and 11 and 17 to 18. The table therefore cannot be inverted by key code.
        this.buttonMap = new int[][] { { 1, 34 }, { 2, 35 }, { 3, 32 }, { 4, 33 }, { 5, 16 }, { 6, 31 }, { 7, 30 }, { 8, 5 }, { 9, -1 }, { 10, -1 }, { 11, 18 }, { 12, 6 }, { 13, 55 }, { 14, 1 }, { 15, 38 }, { 16, 2 }, { 17, 18 }, { 18, 26 }, { 19, 50 }, { 20, 13 }, { 23, 3 }, { 24, 4 }, { 25, 16 }, { 27, 11 }, { 28, 28 }, { 29, 27 }, { 30, 34 }, { 31, 35 }, { 32, 32 }, { 33, 33 }, { 34, 0 }, { 35, 9 }, { 36, -1 }, { 49, 40 }, { 50, 41 }, { 51, 42 }, { 52, 43 }, { 53, 44 }, { 54, 45 }, { 55, 46 }, { 56, 47 } };
    }

    @Override
    public void onInit() {
        // addTick is paired with removeTick in onRelease, and it is started before any listener or
        // task that calls the setters is registered.
        this.settingsStore.addTick();
        // platformTask runs on each ACC-on notification and is the only place that starts the
        // countdownTask resend.
        EventMain.NE_ACC_ON.addNotify(this.platformTask, 1);
        // These settings are filled again on every init; only keepAlive depends on lastSource
        // below.
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.enabled = 1;
        this.settings.autoStart = 1;
        this.settings.startMode = 0;
        this.settings.keepAlive = 1;
        this.settings.stopMode = 0;
        this.settings.priority = 0;
        this.settings.delayMs = 0;
        this.settings.restartMode = 0;
        this.settings.logLevel = 0;
        this.settings.resetMode = 0;
        // keepAlive is turned off for this lastSource value only.
        if (CanBusState.lastSource == 16122310) {
            this.settings.keepAlive = 0;
        }
        // naviSoundTask, voiceAudioNotify, cameraTask and appIdTask all call applySoundOn, so
        // whichever of them runs last decides the output state.
        EventSound.NE_NAVI_SOUND_ON.addNotify(this.naviSoundTask, 1);
        // The listener is kept in voiceAudioNotify because onRelease must remove the same instance
        // that was added here.
        EqChannels.spanQueue.addNotify(this.voiceAudioNotify = new INotify() {
            @Override
            public void onNotify(Object data) {
                // Acts only when toneState changes. During phone states 3-5 the change is
                // recorded, but sound is left as the call set it.
                if (lastSoundTone != DataSound.sVoiceOn) {
                    lastSoundTone = DataSound.sVoiceOn;
                    if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5) {
                        // In app 13, voice 1 turns sound on, and voice 0 turns it off only when
                        // navigation sound is also 0, so navigation keeps the output on. Other
                        // voice values change nothing.
                        if (DataMain.sAppId == 13) {
                            if (DataSound.sVoiceOn != 0) {
                                if (DataSound.sVoiceOn == 1) {
                                    applySoundOn(true);
                                }
                            } else if (DataSound.sNaviSoundOn == 0) {
                                applySoundOn(false);
                            }
                        } else if (soundOn) {
                            applySoundOn(false);
                        }
                    }
                }
            }
        });
        BtNotifiers.phoneStateNotifier.addNotify(this.cameraTask, 1);
        EventMain.NE_APP_ID.addNotify(this.appIdTask, 1);
        // timeoutTask is added with addTask and removed with removeTask, while backDelayTask and
        // countdownTask go through postTask and cancelTask. onRelease must keep each of these
        // pairs matched.
        CanbusKeys.addTask(this.timeoutTask);
        // videoTask copies the lamplet state into param 99 on each notification.
        EventMain.NE_LAMPLET_ON.addNotify(this.videoTask, 1);
        CanbusKeys.postTask(this.backDelayTask);
    }

    @Override
    public void onRelease() {
        // countdownTask is cancelled here even if platformTask never posted it.
        this.settingsStore.removeTick();
        CanbusKeys.cancelTask(this.backDelayTask);
        EventMain.NE_ACC_ON.removeNotify(this.platformTask);
        CanbusKeys.cancelTask(this.countdownTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(this.naviSoundTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.cameraTask);
        EventMain.NE_APP_ID.removeNotify(this.appIdTask);
        CanbusKeys.removeTask(this.timeoutTask);
        EventMain.NE_LAMPLET_ON.removeNotify(this.videoTask);
        EqChannels.spanQueue.removeNotify(this.voiceAudioNotify);
    }

    /**
     * Dispatches an app command by cmd. ints must hold every index its branch reads: two values
     * for cmds 0 to 2 and 5, five for 3 and 7, four for 4, six for 8, and one for 6 and 1034.
     * Unknown cmd values do nothing, and floats and strings are never read.
     */
    @Override
    public void cmd(final int cmd, final int[] ints, final float[] floats, final String[] strings) {
        switch (cmd) {
            case 0:
                // Selectors 0xF1-0xFF and 0x80 are applied and persisted locally, and every other
                // low byte goes to the MCU. 0xF8 is honoured only until frame 53 has arrived since
                // the last platform event.
                if ((ints[0] & 0xFF) == 0xFF) {
                    // Each locally handled selector calls a setter that sends its param, updates
                    // the static field and writes settingsStore only on a change. None of these
                    // selectors is forwarded to the MCU, except that the 0x80 setter sends its own
                    // 198 packet.
                    setRadarState(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xFE) {
                    setMode(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xFD) {
                    setTimeoutValue(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xFC) {
                    setDelayTime(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xFB) {
                    setFrontCamMode(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xFA) {
                    setSideCam(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF9) {
                    setLightLevel(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF8) {
                    // Once frame 53 has set initialized, its byte n+14 is the only source of
                    // radarLevel until the next platform event.
                    if (!initialized) {
                        setRadarLevel(ints[1]);
                    }
                } else if ((ints[0] & 0xFF) == 0xF7) {
                    setGearState(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF6) {
                    setMirrorState(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF5) {
                    setGuideState(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF4) {
                    setAllScreenOn(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF3) {
                    setSleepState(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF2) {
                    setSideCamMode(ints[1]);
                } else if ((ints[0] & 0xFF) == 0x80) {
                    setCameraType(ints[1]);
                } else if ((ints[0] & 0xFF) == 0xF1) {
                    setWheelBtnMode(ints[1]);
                } else if ((ints[0] & 0xFF) == 0x5) {
                    // Selector 5 is also kept in a system property, then forwarded like any other
                    // selector.
                    SystemProperties.set("persist.sys.lzbbatype", "" + ints[1]);
                    // ints[0] is passed unmasked here and in the default branch, so any bits above
                    // the selector byte also reach writeMcu.
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                // Forwarded without any local state. countdownTask sends the same 144 packet with
                // second bytes 48, 55 and 56, which are also frame ids decoded by parseFrame, and
                // timeoutTask sends it with 41.
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            case 2:
                // A value of 0 applies the timeout mix level, unless video ignore is set. During
                // phone states 3-5 it also makes sure sound is on. Any other value arms
                // timeoutTask for 15 runs.
                if (ints[0] == 0) {
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        HandlerSound.handleTempMute(timeout);
                    }
                    if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                        if (!this.soundOn) {
                            applySoundOn(true);
                        }
                    }
                } else {
                    // A new nonzero value while the count is running restarts it at 15, so
                    // timeoutTask acts only after 15 runs without one. A value of 0 leaves the
                    // count running.
                    this.timeoutCounter = 15;
                }
                // Value 1 is withheld while a turn or hazard timer runs or signalBusy is set. All
                // other values are always sent.
                if (ints[0] != 1 || (CommandPackets.Lefttime == 0 && CommandPackets.Righttime == 0 && CommandPackets.LeftRighttime == 0 && !CommandPackets.rec_rightAndLeft_MCU)) {
                    ToolkitDev.writeMcu(227, 192, 2, ints[0], ints[1]);
                }
                break;
            case 3:
                // Five values forwarded as a 200 packet; nothing is stored.
                ToolkitDev.writeMcu(227, 200, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 4:
                // ints[2] packs camera angle in bit 7 and audio mode in bits 4-6, so 0xD0 gives
                // angle 1 and mode 5. ints[0] is not read.
                setGuideFlag(ints[1]);
                setCameraAngle(ints[2] >> 7 & 0x1);
                setAudioMode(ints[2] >> 4 & 0x7);
                // All four setters persist their values, so countdownTask sends them again after
                // the next platform event.
                setVolumeMode(ints[3]);
                break;
            case 5:
                // Both setters persist the value and write the matching size property when it
                // changes.
                setScreenWidth(ints[0]);
                setScreenHeight(ints[1]);
                break;
            case 6:
                // Forwarded to widget slot 1001 only while sAirWindowEnable is 1; otherwise the
                // value is dropped.
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1001, ints[0]);
                }
                break;
            case 7:
                // The argument order is tint, brightness, contrast, saturation and hue, matching
                // the store slots eighteenId to twentyTwoId.
                setPictureSettings(ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 8:
                // Six values go out in a 153 packet, the packet id that setPictureSettings uses
                // with five values. Nothing is stored here, so the next resend sends the five
                // stored picture values again.
                ToolkitDev.writeMcu(227, 153, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                break;
            case 1034:
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CANBUS_BENZ_BUTTON = " + ints[0]);
                // The high byte picks the button. For 0x10 and 0x20 the low byte, 1 or 2, picks
                // the code: 0x2002 sends 2 and 0x1001 sends 3. Any other value sends nothing.
                switch (ints[0] >> 8 & 0xff) {
                    // High bytes are matched exactly, so a combination such as 0x03 or 0x11 sends
                    // nothing. High byte 0x00 always sends code 0, whatever the low byte is.
                    case 0x01:
                        ToolkitDev.writeMcu(227, 203, 2, 5, 0);
                        break;
                    case 0x02:
                        ToolkitDev.writeMcu(227, 203, 2, 6, 0);
                        break;
                    case 0x04:
                        ToolkitDev.writeMcu(227, 203, 2, 7, 0);
                        break;
                    case 0x08:
                        ToolkitDev.writeMcu(227, 203, 2, 8, 0);
                        break;
                    case 0x00:
                        ToolkitDev.writeMcu(227, 203, 2, 0, 0);
                        break;
                    case 0x10:
                        if ((ints[0] & 0xff) == 0x01) {
                            ToolkitDev.writeMcu(227, 203, 2, 3, 0);
                        } else if ((ints[0] & 0xff) == 0x02) {
                            ToolkitDev.writeMcu(227, 203, 2, 4, 0);
                        }
                        break;
                    case 0x20:
                        if ((ints[0] & 0xff) == 0x01) {
                            ToolkitDev.writeMcu(227, 203, 2, 1, 0);
                        } else if ((ints[0] & 0xff) == 0x02) {
                            ToolkitDev.writeMcu(227, 203, 2, 2, 0);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * array[n] is the frame id and the payload starts at n+2. Byte n+1 is not read, and n2 is used
     * only by frame 48. Each case reads a fixed number of bytes and assumes they exist, and
     * unknown ids are ignored.
     */
    @Override
    public void parseFrame(final byte[] array, final int n, final int n2) {
        switch (array[n] & 0xFF) {
            case 34:
                // Rear levels go to the display after decrementLevel. Unlike the front levels of
                // frame 35, they never show or hide the radar view and are not kept for
                // comparison.
                HandlerMain.radarRl(CommandPackets.decrementLevel(array[n + 2] & 0xFF));
                HandlerMain.radarRml(CommandPackets.decrementLevel(array[n + 3] & 0xFF));
                HandlerMain.radarRmr(CommandPackets.decrementLevel(array[n + 4] & 0xFF));
                HandlerMain.radarRr(CommandPackets.decrementLevel(array[n + 5] & 0xFF));
                break;
            case 35: {
                // These raw bytes are compared with the values kept from the previous frame 35,
                // before those values are overwritten below.
                final int radarFl = array[n + 2] & 0xFF;
                final int radarFml = array[n + 3] & 0xFF;
                final int radarFmr = array[n + 4] & 0xFF;
                final int radarFr = array[n + 5] & 0xFF;
                // All-zero levels hide the display at once. Nonzero changes show it only with park
                // on, brake off and the primary page not on top, and they start an 8-count display
                // timer.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) && this.parkFlag == 1 && this.brakeFlag == 0 && !JumpPage.isCarUiTop()) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 8;
                    CanbusKeys.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // These are stored even when unchanged or all zero, so only a frame that differs
                // from the previous one can raise the display again.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                // The display gets the decremented level, while the comparison fields above keep
                // the raw byte.
                HandlerMain.radarFl(CommandPackets.decrementLevel(array[n + 2] & 0xFF));
                HandlerMain.radarFml(CommandPackets.decrementLevel(array[n + 3] & 0xFF));
                HandlerMain.radarFmr(CommandPackets.decrementLevel(array[n + 4] & 0xFF));
                HandlerMain.radarFr(CommandPackets.decrementLevel(array[n + 5] & 0xFF));
                break;
            }
            case 32: {
                // n8 stays a signed byte. The edge checks for ids 8, 12 and 16 compare it raw,
                // which agrees with the masked checks elsewhere only for values up to 0x7F; 0xFF
                // arrives there as -1.
                final byte n8 = array[n + 3];
                // Stored in a field, so the id of the last frame 32 stays readable after this
                // call.
                this.lastCmdId = array[n + 2] & 0xFF;
                int n9;
                // index of the pressed button in buttonMap, or its length if none matches
                for (n9 = 0; n9 < this.buttonMap.length && this.lastCmdId != this.buttonMap[n9][0]; ++n9) {
                }
                // Id 0 and ids missing from buttonMap leave pendingButton untouched. pendingButton
                // is set for every mapped id, including ids handled by their own case below. A
                // release frame carrying id 0 therefore falls into the default branch and releases
                // the last mapped button seen.
                if (n9 < this.buttonMap.length && this.lastCmdId != 0) {
                    this.pendingButton = n9;
                }
                // Ids with their own case send a full key down and key up pair from one frame.
                // Only ids that reach the default branch split the two across a press frame and a
                // release frame.
                switch (this.lastCmdId) {
                    case 1:
                        // With hostMode 1, ids 1 and 2 send keys 3 and 4 instead of 34 and 35.
                        // Each action is a key down followed by a key up.
                        if (this.hostMode == 1) {
                            if ((n8 & 0xFF) == 1) {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            }
                        } else if ((n8 & 0xFF) == 1) {
                            CanbusKeys.sendKey(34, 0);
                            CanbusKeys.sendKey(34, 1);
                        }
                        break;
                    case 2:
                        if (this.hostMode == 1) {
                            if ((n8 & 0xFF) == 1) {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            }
                        } else if ((n8 & 0xFF) == 1) {
                            CanbusKeys.sendKey(35, 0);
                            CanbusKeys.sendKey(35, 1);
                        }
                        break;
                    case 5:
                        if ((n8 & 0xFF) == 1) {
                            // A nonzero pollFlag sends key 29 instead of 16, the key that
                            // buttonMap lists for id 5.
                            if (CanBusState.pollFlag != 0) {
                                CanbusKeys.sendKey(29, 0);
                                CanbusKeys.sendKey(29, 1);
                            } else {
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                            }
                        }
                        break;
                    case 6:
                        if ((n8 & 0xFF) == 1) {
                            // wheelBtnMode 1 swaps the keys sent for ids 6 and 7.
                            if (wheelBtnMode == 1) {
                                CanbusKeys.sendKey(30, 0);
                                CanbusKeys.sendKey(30, 1);
                            } else {
                                CanbusKeys.sendKey(31, 0);
                                CanbusKeys.sendKey(31, 1);
                            }
                        }
                        break;
                    case 7:
                        if ((n8 & 0xFF) == 1) {
                            if (wheelBtnMode == 1) {
                                CanbusKeys.sendKey(31, 0);
                                CanbusKeys.sendKey(31, 1);
                            } else {
                                CanbusKeys.sendKey(30, 0);
                                CanbusKeys.sendKey(30, 1);
                            }
                        }
                        break;
                    case 8:
                        // Acts only when the raw state changes. A change from 1 to 2 with the car
                        // UI on top sends key 5 only when brake and reverse are both clear;
                        // elsewhere it launches the primary app. A change from 1 to 0 outside the
                        // car UI sends key 5. lastRawCmd is shared by ids 8, 12 and 16, so a state
                        // left by one id decides the next edge seen on another.
                        if (this.lastRawCmd != n8) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                if (n8 == 2 && this.lastRawCmd == 1 && this.brakeFlag == 0 && this.reverseFlag == 0) {
                                    CanbusKeys.sendKey(5, 0);
                                    CanbusKeys.sendKey(5, 1);
                                }
                            } else if (n8 == 2 && this.lastRawCmd == 1) {
                                JumpPage.carUI();
                            } else if (n8 == 0 && this.lastRawCmd == 1) {
                                CanbusKeys.sendKey(5, 0);
                                CanbusKeys.sendKey(5, 1);
                            }
                            // lastRawCmd is updated only after the checks, which compare the new
                            // state with the previous one. For example, 1 followed by 2 outside
                            // the car UI opens it once, and a repeated 2 does nothing.
                            this.lastRawCmd = n8;
                        }
                        break;
                    case 10:
                        // Whatever hostMode is, this launches only on state 1 while the car UI is
                        // not on top.
                        if ((this.hostMode == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) || (n8 & 0xFF) != 1 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            break;
                        }
                        // carUI is called on every state-1 frame, not only on edges, as long as
                        // the car UI is not already on top.
                        JumpPage.carUI();
                        break;
                    case 12:
                        // Unlike id 8, id 12 is skipped entirely, without updating lastRawCmd,
                        // while hostMode is 1 and the car UI is on top.
                        if ((this.hostMode == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) || this.lastRawCmd == n8) {
                            break;
                        }
                        // Past the skip above, id 12 follows the same edge rules as id 8,
                        // including key 5 on a change from 1 to 0 outside the car UI.
                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            if (n8 == 2 && this.lastRawCmd == 1 && this.brakeFlag == 0 && this.reverseFlag == 0) {
                                CanbusKeys.sendKey(5, 0);
                                CanbusKeys.sendKey(5, 1);
                            }
                        } else if (n8 == 2 && this.lastRawCmd == 1) {
                            JumpPage.carUI();
                        } else if (n8 == 0 && this.lastRawCmd == 1) {
                            CanbusKeys.sendKey(5, 0);
                            CanbusKeys.sendKey(5, 1);
                        }
                        this.lastRawCmd = n8;
                        break;
                    case 13:
                        // Whatever hostMode is, key 55 goes out only on state 1 while the car UI
                        // is not on top.
                        if ((this.hostMode == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) || (n8 & 0xFF) != 1 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            break;
                        }
                        // 55 is also the code that buttonMap lists for id 13.
                        CanbusKeys.sendKey(55, 0);
                        CanbusKeys.sendKey(55, 1);
                        break;
                    case 16:
                        // Same edge handling as id 8, but without the key on a change from 1 to 0.
                        if (this.lastRawCmd != n8) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                if (n8 == 2 && this.lastRawCmd == 1 && this.brakeFlag == 0 && this.reverseFlag == 0) {
                                    CanbusKeys.sendKey(5, 0);
                                    CanbusKeys.sendKey(5, 1);
                                }
                            } else if (n8 == 2 && this.lastRawCmd == 1) {
                                JumpPage.carUI();
                            }
                            // lastRawCmd follows every change here too, so a state left by id 16
                            // decides the next edge seen on ids 8 and 12.
                            this.lastRawCmd = n8;
                        }
                        break;
                    case 21:
                        // Ids 21, 22 and 26 act only on press and only while gearState is 1.
                        if (gearState == 1 && (n8 & 0xFF) == 1) {
                            CanbusKeys.sendKey(7, 0);
                            CanbusKeys.sendKey(7, 1);
                        }
                        break;
                    case 22:
                        if (gearState == 1 && (n8 & 0xFF) == 1) {
                            CanbusKeys.sendKey(8, 0);
                            CanbusKeys.sendKey(8, 1);
                        }
                        break;
                    case 26:
                        if (gearState == 1 && (n8 & 0xFF) == 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                        break;
                    // Id 36 maps to -1 in buttonMap. This empty case keeps it out of the default
                    // branch, so it sends no key, although pendingButton is still set to its
                    // index.
                    case 36:
                        break;
                    default:
                        // A frame skipped here leaves pendingButton as it was set above, so a
                        // later release that is not skipped still sends the key up.
                        if (this.hostMode == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            break;
                        }
                        // States other than 0 and 1 send nothing and leave pendingButton
                        // unchanged.
                        if ((n8 & 0xFF) == 1) {
                            // press: key down for the mapped key
                            if (n9 < this.buttonMap.length) {
                                // n9 is the index found for this frame's id. An id missing from
                                // buttonMap, including 0, leaves n9 at the table length and sends
                                // no key down.
                                CanbusKeys.sendKey(this.buttonMap[n9][1], 0);
                            }
                        } else if ((n8 & 0xFF) == 0) {
                            // release: key up for the last pressed button
                            if (this.pendingButton < this.buttonMap.length && this.pendingButton != 255) {
                                // The length test and the 255 test both skip the key up when no
                                // mapped button is pending.
                                CanbusKeys.sendKey(this.buttonMap[this.pendingButton][1], 1);
                            }
                            // Cleared on every release that reaches this branch, so a second
                            // release frame sends nothing.
                            this.pendingButton = 255;
                        }
                        break;
                }
                break;
            }
            case 36: {
                // Every bit is taken with a mask after the shift, so the sign extension of the
                // byte does not change the result.
                final byte b = array[n + 2];
                // CanBusState.reverseFlag, not this.reverseFlag, swaps which of bits 7 and 6 feeds
                // params 2 and 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, b >> 7 & 0x1);
                    CanbusFactory.sendParam(1, b >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, b >> 6 & 0x1);
                    CanbusFactory.sendParam(1, b >> 7 & 0x1);
                }
                // Bits 5, 4, 3 and 2 of n+2 go to params 4, 3, 5 and 0; bits 1 and 0 are not sent.
                CanbusFactory.sendParam(4, b >> 5 & 0x1);
                CanbusFactory.sendParam(3, b >> 4 & 0x1);
                CanbusFactory.sendParam(5, b >> 3 & 0x1);
                CanbusFactory.sendParam(0, b >> 2 & 0x1);
                // Params 102 and 104 come from bits 5 and 3 of byte n+3, the same byte whose bits
                // 7, 6 and 2 drive the park, reverse and brake logic below.
                CanbusFactory.sendParam(102, new int[] { array[n + 3] >> 5 & 0x1 });
                CanbusFactory.sendParam(104, array[n + 3] >> 3 & 0x1);
                // Byte n+3 carries park in bit 7, reverse in bit 6 and brake in bit 2; 0x44 sets
                // both reverse and brake. The flags are updated even when the screen state is
                // nonzero, so a change seen then is absorbed and triggers nothing later.
                if (this.brakeFlag != (array[n + 3] >> 2 & 0x1) || this.reverseFlag != (array[n + 3] >> 6 & 0x1)) {
                    this.brakeFlag = (array[n + 3] >> 2 & 0x1);
                    this.reverseFlag = (array[n + 3] >> 6 & 0x1);
                    if (DataMain.sHostBackcar == 0) {
                        // Entering runs on every change while either flag is set. For example,
                        // brake on and then reverse also on repeats the launch check, the radar
                        // hide and the volume capture.
                        if (this.brakeFlag == 1 || this.reverseFlag == 1) {
                            // Param 171 and the ignore property are set, with 200 ms to take
                            // effect, before the primary app is launched. videoIgnored records
                            // that this path opened it, and key 6 is sent on the way back only in
                            // that case.
                            if (!JumpPage.isCarUiTop()) {
                                CanbusFactory.sendParam(171, 1);
                                SystemProperties.set("persist.lesc.video.ignore", "true");
                                ToolkitApp.threadSleep(200L);
                                this.videoIgnored = true;
                                JumpPage.carUI();
                            }
                            // The radar overlay is hidden whenever brake or reverse is entered,
                            // whether or not the car UI was opened.
                            HandlerMain.radar(0);
                            // This local shadows the field. Audio gets the current volume rescaled
                            // by volumeScale/volumeMax, or 0 when muted, while the field keeps the
                            // unscaled volume for the restore below.
                            int savedVolume = (int) (DataSound.sBackcarMute == 0 ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F : 0.0F);
                            this.savedVolume = DataSound.sVolSrc;
                            // For example, volume 20 with percent 50 of a maximum of 100 sends 10
                            // to the source, while savedVolume keeps 20.
                            HandlerSound.volSrc(savedVolume);
                        } else if (this.brakeFlag == 0 && this.reverseFlag == 0) {
                            // When sleepState is nonzero, the restore is handed to backDelayTask
                            // by loading a delay of 10 runs.
                            if (sleepState == 0) {
                                HandlerSound.volSrc(this.savedVolume);
                                if (this.videoIgnored && JumpPage.isCarUiTop()) {
                                    ToolkitApp.threadSleep(100L);
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                    // The ignore property and param 171 are cleared only after key
                                    // 6 has been sent and 350 ms have passed.
                                    ToolkitApp.threadSleep(350L);
                                    SystemProperties.set("persist.lesc.video.ignore", "false");
                                    CanbusFactory.sendParam(171, 0);
                                }
                                this.videoIgnored = false;
                            } else {
                                backDelayTime = 10;
                            }
                        }
                    }
                }
                // Park is checked after brake and reverse, so the brakeFlag tested below already
                // holds the value from this same frame.
                if (this.parkFlag != (array[n + 3] >> 7 & 0x1)) {
                    this.parkFlag = (array[n + 3] >> 7 & 0x1);
                    // Requiring countdown 6 keeps the park action off during the startup resend.
                    // Every other park change, including park on with brake set, goes through the
                    // undo branches below.
                    if (this.parkFlag == 1 && this.brakeFlag == 0 && this.countdown == 6) {
                        // With sideCamMode 1, entering park opens the car UI; any other mode only
                        // shows the radar overlay. In both cases nothing happens if the car UI is
                        // already on top.
                        if (sideCamMode == 1) {
                            if (!JumpPage.isCarUiTop()) {
                                this.wasVideoOn = true;
                                JumpPage.carUI();
                            }
                        } else if (!JumpPage.isCarUiTop()) {
                            HandlerMain.radar(1);
                        }
                    } else if (sideCamMode == 1) {
                        // Key 6 is sent only if the park path itself opened the car UI and it is
                        // still on top; wasVideoOn is cleared either way.
                        if (this.wasVideoOn && JumpPage.isCarUiTop()) {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                        this.wasVideoOn = false;
                    } else {
                        // With any other sideCamMode, each of these changes hides the radar
                        // overlay.
                        HandlerMain.radar(0);
                    }
                    // Leaving park resets all eight level displays to 10.
                    if (this.parkFlag == 0) {
                        HandlerMain.radarRl(10);
                        HandlerMain.radarRml(10);
                        HandlerMain.radarRmr(10);
                        HandlerMain.radarRr(10);
                        HandlerMain.radarFl(10);
                        HandlerMain.radarFml(10);
                        HandlerMain.radarFmr(10);
                        HandlerMain.radarFr(10);
                    }
                }
                break;
            }
            case 48: {
                // The name spans bytes n+2 to n+n2-1 and is decoded with the platform default
                // charset. n2 counts from n and must be at least 2.
                CanbusFactory.setDisplayName(new String(array, n + 2, n2 - 2));
                break;
            }
            case 53: {
                // Bits of byte n+2 map as follows: 2 to param 98, 4 to 100, 5 to 101, 6 to 131, 1
                // to 136 and 0 to 137. Bits 4, 5 and 6 also drive the turn and hazard logic below.
                CanbusFactory.sendParam(98, new int[] { array[n + 2] >> 2 & 0x1 });
                CanbusFactory.sendParam(100, array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(101, array[n + 2] >> 5 & 0x1);
                final int n10 = array[n + 2] >> 5 & 0x1;
                final int n11 = array[n + 2] >> 4 & 0x1;
                final int n12 = array[n + 2] >> 6 & 0x1;
                // Widget word: bit 5 goes to 0x08, bit 4 to 0x10 and bit 0 of mediaState to 0x40.
                // For example, bit 5 set, bit 4 clear and mediaState 1 give 0x48.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 11, n10 << 3 & 0x8 | n11 << 4 & 0x10 | DataMain.sLamplet << 6 & 0x40 }, null, null);
                // Bits 5 and 4 set exactly one of leftTimer or rightTimer; if both or neither are
                // set, both timers stay 0. Bit 6 starts hazardTimer. All three timers are reset
                // first, so a frame clears any timer it does not restart. This whole block is
                // skipped while signalOverride is set or signal sync is off.
                if (CanbusFactory.isCamera360Enabled() && !CommandPackets.rec_rightAndLeft_MCU) {
                    final boolean b2 = n10 == 0 && n11 == 1;
                    final boolean b3 = n10 == 1 && n11 == 0;
                    final int b4 = n12 == 1 ? 1 : 0;
                    CommandPackets.Lefttime = 0;
                    CommandPackets.Righttime = 0;
                    CommandPackets.LeftRighttime = 0;
                    if (b2) {
                        CommandPackets.Lefttime = 20;
                    }
                    if (b3) {
                        CommandPackets.Righttime = 20;
                    }
                    if (b4 != 0) {
                        CommandPackets.LeftRighttime = 20;
                    }
                    // Both options are sent on every frame with their current value, so a cleared
                    // bit turns its option off. For example, n+2 = 0x10 sets Lefttime to 20, turns
                    // option 4096 on and turns option 8192 off.
                    ModuleMain.getInstance().turnOptions(4096, b2);
                    ModuleMain.getInstance().turnOptions(8192, b3);
                    // Update 139 gets 1 when bit 6 is set and 0 otherwise.
                    HandlerMain.update(139, b4);
                }
                // Byte n+3 goes whole to params 105 and 1031, and to widget slot 1049 tagged with
                // 1.
                CanbusFactory.sendParam(105, new int[] { array[n + 3] & 0xFF });
                CanbusFactory.sendParam(1031, array[n + 3] & 0xFF);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 1, array[n + 3] & 0xFF }, null, null);
                // Big-endian 16-bit value from bytes n+6 and n+7: 0x01, 0x2C gives 300.
                CanbusFactory.sendParam(107, new int[] { array[n + 6] << 8 & 0xFF00 | array[n + 7] & 0xFF });
                // The mask after each shift cancels the sign extension of the byte, so bytes 0xFF,
                // 0xFF give 65535 rather than a negative value.
                CanbusFactory.sendParam(1032, array[n + 6] << 8 & 0xFF00 | array[n + 7] & 0xFF);
                // Big-endian 24-bit value from bytes n+9 to n+11: 0x00, 0x01, 0x00 gives 256.
                CanbusFactory.sendParam(108, array[n + 9] << 16 & 0xFF0000 | array[n + 10] << 8 & 0xFF00 | array[n + 11] & 0xFF);
                CanbusFactory.sendParam(131, array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(136, array[n + 2] >> 1 & 0x1);
                CanbusFactory.sendParam(137, array[n + 2] >> 0 & 0x1);
                // Bits 7 and 6 of byte n+12 go to params 141 and 142, and byte n+13 goes whole to
                // param 106. Bytes n+4, n+5 and n+8 are not read by this frame.
                CanbusFactory.sendParam(141, new int[] { array[n + 12] >> 7 & 0x1 });
                CanbusFactory.sendParam(142, array[n + 12] >> 6 & 0x1);
                CanbusFactory.sendParam(106, array[n + 13] & 0xFF);
                // Byte n+14 sets both hostMode and the radar level. Once initialized is true,
                // sendValues stops applying 0xF8. This frame reads up to n+14, so it needs at
                // least 15 bytes from n.
                this.hostMode = (array[n + 14] & 0xFF);
                // radarLevel follows this byte on every frame 53, replacing any value that cmd
                // 0xF8 set before initialized was true.
                this.setRadarLevel(array[n + 14] & 0xFF);
                this.initialized = true;
                break;
            }
            case 50: {
                // The four 2-bit fields of n+2 and the top two bits of n+3 go to params 120 to
                // 124. For example, n+2 = 0xE4 gives 3, 2, 1 and 0.
                CanbusFactory.sendParam(120, new int[] { array[n + 2] >> 6 & 0x3 });
                CanbusFactory.sendParam(121, array[n + 2] >> 4 & 0x3);
                CanbusFactory.sendParam(122, array[n + 2] >> 2 & 0x3);
                CanbusFactory.sendParam(123, array[n + 2] >> 0 & 0x3);
                CanbusFactory.sendParam(124, new int[] { array[n + 3] >> 6 & 0x3 });
                // Tags 256, 512, 1024 and 2048 let the receiver of 1042 tell the four 2-bit fields
                // apart: byte 0x80 at n+2 sends 256|2 = 258. Bits 4-5 of n+2 get no tagged copy.
                CanbusFactory.sendParam(1042, 256 | array[n + 2] >> 6 & 0x3);
                CanbusFactory.sendParam(1042, 512 | array[n + 2] >> 2 & 0x3);
                CanbusFactory.sendParam(1042, 1024 | array[n + 2] >> 0 & 0x3);
                CanbusFactory.sendParam(1042, 2048 | array[n + 3] >> 6 & 0x3);
                break;
            }
            case 49: {
                // Bits 7 to 4 of n+2 go to params 116 to 119, in that order.
                CanbusFactory.sendParam(116, new int[] { array[n + 2] >> 7 & 0x1 });
                CanbusFactory.sendParam(117, array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(118, array[n + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(119, array[n + 2] >> 4 & 0x1);
                break;
            }
            case 55: {
                // canbusType is assigned inside the condition, so it follows every change of byte
                // n+2 even when no launch is made. Its initial -1 makes the first frame count as a
                // change. The car UI opens only on a change to 1, with reverseState 0 (set only by
                // frame 56 in hostMode 0) and the startup resend done. The byte is signed, so
                // values from 0x80 up are stored as negative.
                if (this.canbusType != array[n + 2] && (this.canbusType = array[n + 2]) == 1 && this.reverseState == 0 && this.countdown == 6
                        && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                    // Frame 55 opens the car video through its intent action, while the other
                    // paths in this class call JumpPage.carUI.
                    JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                }
                // The param gets the masked value, 0 to 255, while canbusType keeps the signed
                // one.
                CanbusFactory.sendParam(125, array[n + 2] & 0xFF);
                break;
            }
            case 56: {
                if (this.hostMode == 0) {
                    // reverseState is updated only in hostMode 0. Option P is 1 when bit 7 is
                    // clear.
                    if ((this.reverseState = array[n + 2] >> 7 & 0x1) == 0) {
                        setOptionP(1);
                    } else {
                        setOptionP(0);
                    }
                }
                // Params 126 to 128, 159, 129, 160 and 154 are sent in every host mode; only
                // reverseState and option P depend on hostMode.
                CanbusFactory.sendParam(126, new int[] { array[n + 2] >> 7 & 0x1 });
                CanbusFactory.sendParam(127, array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(128, array[n + 2] >> 0 & 0x3);
                CanbusFactory.sendParam(159, array[n + 3] & 0xFF);
                CanbusFactory.sendParam(129, new int[] { array[n + 4] >> 6 & 0x1 });
                CanbusFactory.sendParam(160, array[n + 4] >> 4 & 0x1);
                CanbusFactory.sendParam(154, array[n + 5] & 0xFF);
                break;
            }
            case 39: {
                // The whole frame is skipped while hostMode is 0.
                if (this.hostMode != 0) {
                    // Bits 7 to 4 of n+2 go to params 10 to 13, bit 3 to 65, bit 1 to 16 and bit 0
                    // to 62; bit 2 is not sent.
                    CanbusFactory.sendParam(10, new int[] { array[n + 2] >> 7 & 0x1 });
                    CanbusFactory.sendParam(11, array[n + 2] >> 6 & 0x1);
                    CanbusFactory.sendParam(12, array[n + 2] >> 5 & 0x1);
                    CanbusFactory.sendParam(13, array[n + 2] >> 4 & 0x1);
                    CanbusFactory.sendParam(65, array[n + 2] >> 3 & 0x1);
                    CanbusFactory.sendParam(16, array[n + 2] >> 1 & 0x1);
                    CanbusFactory.sendParam(62, array[n + 2] >> 0 & 0x1);
                    // Bits 7 to 0 of byte n+3 go to params 18, 19, 20, 49, 22, 23, 24 and 50.
                    CanbusFactory.sendParam(18, new int[] { array[n + 3] >> 7 & 0x1 });
                    CanbusFactory.sendParam(19, array[n + 3] >> 6 & 0x1);
                    CanbusFactory.sendParam(20, array[n + 3] >> 5 & 0x1);
                    CanbusFactory.sendParam(49, array[n + 3] >> 4 & 0x1);
                    CanbusFactory.sendParam(22, array[n + 3] >> 3 & 0x1);
                    CanbusFactory.sendParam(23, array[n + 3] >> 2 & 0x1);
                    CanbusFactory.sendParam(24, array[n + 3] >> 1 & 0x1);
                    CanbusFactory.sendParam(50, array[n + 3] >> 0 & 0x1);
                    // Bytes n+4 and n+5 are masked to 0-255 before the special cases below, so the
                    // raw value 255 can match case 255 instead of arriving as -1.
                    int n14 = array[n + 4] & 0xFF;
                    int n15 = array[n + 5] & 0xFF;
                    // This property swaps which of bytes n+4 and n+5 feeds params 27 and 28.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        n14 = (array[n + 5] & 0xFF);
                        n15 = (array[n + 4] & 0xFF);
                    }
                    // Raw 255 is sent as -3 and raw 0 as -2. Other values pass through unchanged.
                    switch (n14) {
                        default: {
                            CanbusFactory.sendParam(27, n14);
                            break;
                        }
                        case 255: {
                            CanbusFactory.sendParam(27, -3);
                            break;
                        }
                        case 0: {
                            CanbusFactory.sendParam(27, -2);
                            break;
                        }
                    }
                    switch (n15) {
                        default: {
                            CanbusFactory.sendParam(28, n15);
                            break;
                        }
                        case 255: {
                            CanbusFactory.sendParam(28, -3);
                            break;
                        }
                        case 0: {
                            CanbusFactory.sendParam(28, -2);
                            break;
                        }
                    }
                    // The low nibble of n+6 goes to param 21, and its bit 4 goes to param 49,
                    // which bit 4 of n+3 already fed above, so the later value is the last one
                    // sent.
                    CanbusFactory.sendParam(21, new int[] { array[n + 6] >> 0 & 0xF });
                    CanbusFactory.sendParam(49, array[n + 6] >> 4 & 0x1);
                    // Two 3-bit fields of n+7, bits 5-7 and bits 2-4, go to params 29 and 30, and
                    // bit 0 goes to param 37.
                    CanbusFactory.sendParam(29, new int[] { array[n + 7] >> 5 & 0x7 });
                    CanbusFactory.sendParam(30, array[n + 7] >> 2 & 0x7);
                    CanbusFactory.sendParam(37, array[n + 7] >> 0 & 0x1);
                    // Bits 7 to 1 of n+8 go to params 109 to 115; bit 0 is not sent.
                    CanbusFactory.sendParam(109, new int[] { array[n + 8] >> 7 & 0x1 });
                    CanbusFactory.sendParam(110, array[n + 8] >> 6 & 0x1);
                    CanbusFactory.sendParam(111, array[n + 8] >> 5 & 0x1);
                    CanbusFactory.sendParam(112, array[n + 8] >> 4 & 0x1);
                    CanbusFactory.sendParam(113, array[n + 8] >> 3 & 0x1);
                    CanbusFactory.sendParam(114, array[n + 8] >> 2 & 0x1);
                    CanbusFactory.sendParam(115, array[n + 8] >> 1 & 0x1);
                }
                break;
            }
            case 57: {
                // The value is sent offset by one, so raw 0 is sent as 1.
                CanbusFactory.sendParam(130, (array[n + 2] & 0xFF) + 1);
                break;
            }
            case 41: {
                // Byte n+3 is passed as a signed byte. Bit 0 of n+2 set gives direction 0, and
                // clear gives 1.
                CanbusFactory.sendSteerAngleRaw(array[n + 3], 0, ((array[n + 2] & 0x1) == 0x1) ? 0 : 1, 50);
                break;
            }
            // Frame 25 sends two flags and a low nibble from n+2, then the eight bits of n+3 to
            // params 177 to 184, most significant first. Bit 0 of n+4 goes to 185, and bytes n+5
            // to n+7 go whole to 186 to 188.
            case 25: {
                CanbusFactory.sendParam(174, new int[] { array[n + 2] >> 7 & 0x1 });
                CanbusFactory.sendParam(175, array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(176, array[n + 2] >> 0 & 0xF);
                CanbusFactory.sendParam(177, new int[] { array[n + 3] >> 7 & 0x1 });
                CanbusFactory.sendParam(178, array[n + 3] >> 6 & 0x1);
                CanbusFactory.sendParam(179, array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(180, array[n + 3] >> 4 & 0x1);
                CanbusFactory.sendParam(181, array[n + 3] >> 3 & 0x1);
                CanbusFactory.sendParam(182, array[n + 3] >> 2 & 0x1);
                CanbusFactory.sendParam(183, array[n + 3] >> 1 & 0x1);
                CanbusFactory.sendParam(184, array[n + 3] >> 0 & 0x1);
                CanbusFactory.sendParam(185, array[n + 4] >> 0 & 0x1);
                CanbusFactory.sendParam(186, array[n + 5] >> 0 & 0xFF);
                CanbusFactory.sendParam(187, array[n + 6] >> 0 & 0xFF);
                CanbusFactory.sendParam(188, array[n + 7] >> 0 & 0xFF);
                break;
            }
        }
    }

    /**
     * Startup resend counter. platformTask sets it to 5 and posts countdownTask. The runs that
     * leave 4, 3, 2 and 1 resend the stored setup, and the run that reaches 0 cancels the task and
     * parks the counter at 6. Frames 36 and 55 test for exactly 6, so their automatic screen
     * changes stay off until one full resend cycle has finished. The counter starts at 0, which
     * also blocks them.
     */
    public int countdown = 0;
    /**
     * The resend goes through the same setters as cmd, so each stored value is sent again as a
     * param, and camera type and picture settings also go out again as MCU packets.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: a counter already at 1 cancels on this run without sending anything.
            if (--countdown > 0) {
                // accOn is reported to the MCU on every counting run, even when it is 0 and
                // nothing else is sent.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // The second bytes 48, 55 and 56 equal the ids of frames 48, 55 and 56 handled
                    // in parseFrame.
                    ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 55, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 56, 0);
                    // The defaults read here match the field initializers (guide 8, volume mode 1,
                    // timeout 20, delay 30, picture 0/50/128/128/128), so an empty store
                    // reproduces the initial state.
                    setRadarState(settingsStore.getLastPut(oneId, 0));
                    // setVolumeMode and setPictureSettings compare with defaults of 0 rather than
                    // the 1, 50 and 128 read here. When those slots were never written, the resend
                    // therefore also writes these defaults into the store. The other setters
                    // compare with the same default they are given here.
                    setGuideFlag(settingsStore.getLastPut(threeId, 0x8));
                    setCameraAngle(settingsStore.getLastPut(fourId, 0));
                    setAudioMode(settingsStore.getLastPut(fiveId, 0));
                    setVolumeMode(settingsStore.getLastPut(sixId, 1));
                    setMode(settingsStore.getLastPut(sevenId, 0));
                    setTimeoutValue(settingsStore.getLastPut(tenId, 20));
                    setDelayTime(settingsStore.getLastPut(elevenId, 30));
                    setFrontCamMode(settingsStore.getLastPut(twelveId, 0));
                    setSideCam(settingsStore.getLastPut(thirteenId, 0));
                    setLightLevel(settingsStore.getLastPut(fourteenId, 0));
                    setGearState(settingsStore.getLastPut(fifteenId, 0));
                    // setCameraType also sends its 198 packet with selector 128 on every resend.
                    setCameraType(settingsStore.getLastPut(twentySixId, 0));
                    setWheelBtnMode(settingsStore.getLastPut(twentySevenId, 0));
                    setMirrorState(settingsStore.getLastPut(sixteenId, 0));
                    setGuideState(settingsStore.getLastPut(seventeenId, 0));
                    // Picture settings are not restored for this lastSource value.
                    if (CanBusState.lastSource != 9568710) {
                        setPictureSettings(settingsStore.getLastPut(eighteenId, 0), settingsStore.getLastPut(nineteenId, 50), settingsStore.getLastPut(twentyId, 128), settingsStore.getLastPut(twentyOneId, 128), settingsStore.getLastPut(twentyTwoId, 128));
                    }
                    // The width property is written only for a nonzero stored width that differs
                    // from it. A stored 0 still goes to setScreenWidth below.
                    if (settingsStore.getLastPut(eightId, 0) != 0 && SystemProperties.getInt("persist.sys.width", 0) != settingsStore.getLastPut(eightId, 0)) {
                        SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", settingsStore.getLastPut(eightId, 0)));
                    }
                    // The value comes from the store, so setScreenWidth sees no change and writes
                    // neither the store nor the property. The property check above is what brings
                    // persist.sys.width back in line.
                    setScreenWidth(settingsStore.getLastPut(eightId, 0));
                    if (settingsStore.getLastPut(nineId, 0) != 0 && SystemProperties.getInt("persist.sys.height", 0) != settingsStore.getLastPut(nineId, 0)) {
                        SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", settingsStore.getLastPut(nineId, 0)));
                    }
                    setScreenHeight(settingsStore.getLastPut(nineId, 0));
                    // setAllScreenOn writes its property only on a store change, so a resend does
                    // not rewrite persist.sys.allscreenon.
                    setAllScreenOn(settingsStore.getLastPut(twentyThreeId, 0));
                    setSleepState(settingsStore.getLastPut(twentyFourId, 0));
                    setSideCamMode(settingsStore.getLastPut(twentyFiveId, 0));
                    // In hostMode 0, the mix level and the 192 packet go out whenever the car UI
                    // is not on top and app 13 is not current. Any other hostMode, including the
                    // initial -1, also needs canbusType 2.
                    if (hostMode == 0) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13) {
                            HandlerSound.handleTempMute(delayTime);
                            // The 192 packet with value 1 is sent here without the turn and hazard
                            // timer check that cmd 2 applies to that value.
                            ToolkitDev.writeMcu(227, 192, 2, 1, 0);
                        }
                    } else if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && canbusType == 2 && DataMain.sAppId != 13) {
                        HandlerSound.handleTempMute(delayTime);
                        ToolkitDev.writeMcu(227, 192, 2, 1, 0);
                    }
                }
            } else {
                // The task cancels itself from inside its own run. countdown then stays at 6 until
                // the next platformTask sets it to 5.
                CanbusKeys.cancelTask(countdownTask);
                countdown = 6;
            }
        }
    };
    public Runnable platformTask = new Runnable() {
        @Override
        public void run() {
            // The platform property is read on every run and selects the same call per platform
            // that applySoundOn uses.
            final String get = SystemProperties.get("ro.fyt.platform", "");
            // Uses the same platform switch as applySoundOn, but driven by lastSource instead of
            // the sound state: on for this source, off otherwise. Switching it off also clears
            // soundOn, so a later applySoundOn(true) switches it on again.
            if (CanBusState.lastSource == 3146183) {
                if ("6521".equals(get)) {
                    ToolsJni.cmd_31_fan_en(1);
                } else if ("6316".equals(get) || "6312".equals(get)) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                } else if ("6315".equals(get) || "6318".equals(get)) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 1);
                }
            } else if ("6521".equals(get)) {
                ToolsJni.cmd_31_fan_en(0);
            } else if ("6316".equals(get) || "6312".equals(get)) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            } else if ("6315".equals(get) || "6318".equals(get)) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
            // soundOn is left unchanged for lastSource 3146183, and applySoundOn never updates it
            // for that value either.
            if (CanBusState.lastSource != 3146183) {
                soundOn = false;
            }
            // Every platform event restarts a full resend cycle. Clearing initialized also reopens
            // the 0xF8 radar-level path in sendValues until frame 53 arrives again.
            CanbusKeys.postTask(CAR_0453_LZ_BBA_All.this.countdownTask);
            // A platform event during a cycle resets the counter to 5, so the cycle starts over,
            // and countdown does not reach 6 until the new cycle ends.
            countdown = 5;
            initialized = false;
        }
    };
    /**
     * Posted once by onInit and cancelled by onRelease. The screen, sleepState and flag checks
     * below decide whether a run does anything.
     */
    public Runnable backDelayTask = new Runnable() {
        @Override
        public void run() {
            // Acts only with screen state 0 and sleepState 1, once the delay loaded by frame 36
            // has counted down and brake and reverse are both clear.
            if (DataMain.sHostBackcar != 0) {
                return;
            }
            ObjApp.getMsgView().log(LogType.CANBUS, "mCarBackDelayTime  = " + CAR_0453_LZ_BBA_All.backDelayTime + "----DataMain.sAppId = " + DataMain.sAppId);
            if (CAR_0453_LZ_BBA_All.sleepState != 1) {
                return;
            }
            // restoreDue is true only on the run that takes backDelayTime from 1 to 0. For
            // example, with 10 loaded, the first nine runs return at the next check and the tenth
            // gets through with restoreDue true.
            final boolean restoreDue = CAR_0453_LZ_BBA_All.backDelayTime > 0;
            if (CAR_0453_LZ_BBA_All.backDelayTime > 0) {
                --CAR_0453_LZ_BBA_All.backDelayTime;
            }
            if (CAR_0453_LZ_BBA_All.backDelayTime > 0) {
                return;
            }
            // If brake or reverse is set again when the count reaches 0, the run stops here. Since
            // backDelayTime is then already 0, later runs neither count down nor have restoreDue
            // set.
            if (brakeFlag != 0) {
                return;
            }
            if (reverseFlag != 0) {
                return;
            }
            ToolkitApp.threadSleep(100L);
            if (videoIgnored && JumpPage.isCarUiTop()) {
                CanbusKeys.sendKey(6, 0);
                CanbusKeys.sendKey(6, 1);
                // On this path the volume is restored together with key 6, whatever restoreDue is.
                HandlerSound.volSrc(savedVolume);
            } else if (restoreDue) {
                // The reverse volume is restored once, as frame 36 does with sleepState 0.
                HandlerSound.volSrc(savedVolume);
            }
            // The ignore property is cleared even when key 6 was not sent.
            ToolkitApp.threadSleep(250L);
            SystemProperties.set("persist.lesc.video.ignore", "false");
            videoIgnored = false;
        }
    };
    /**
     * Runs on the lamplet notification. Frame 53 reads the same sLamplet for bit 6 of its widget
     * word.
     */
    public Runnable videoTask = new Runnable() {
        @Override
        public void run() {
            // Media states other than 0 and 1 send nothing.
            switch (DataMain.sLamplet) {
                case 0:
                    CanbusFactory.sendParam(99, 0);
                    break;
                case 1:
                    CanbusFactory.sendParam(99, 1);
                    break;
            }
        }
    };

    /**
     * Counts timeoutTask runs while the four-camera app is on top or its show property is set, and
     * keeps its count when neither holds.
     */
    public int fourCamCounter = 0;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts once, when the counter armed by sendValues cmd 2 reaches 0, and only outside
            // app 13. Nothing here rearms it.
            if (timeoutCounter > 0 && --timeoutCounter == 0 && DataMain.sAppId != 13) {
                // The camera packet needs a nonzero radarState, but the mix level and the
                // sound-off below run either way.
                if (radarState != 0) {
                    int radarLevel2;
                    // Radar level 0 combined with mirrorState 1 is sent as 3.
                    if (radarLevel == 0 && mirrorState == 1) {
                        radarLevel2 = 3;
                    } else {
                        radarLevel2 = radarLevel;
                    }
                    // Third byte: bit 7 is camera angle, bits 4-6 audio mode and bit 3 guide
                    // state. For example, 1, 5 and 1 give 0xD8.
                    ToolkitDev.writeMcu(227, 202, 4, radarLevel2, guideFlag, (cameraAngle << 7 & 0x80) | (audioMode << 4 & 0x70) | (guideState << 3 & 0x8), volumeMode);
                }
                HandlerSound.handleTempMute(delayTime);
                if (soundOn) {
                    applySoundOn(false);
                }
            }
            // This check runs on every timeoutTask run, independent of timeoutCounter, and
            // isAppTop compares the package by name.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // Sends the 144/41 packet on every second run while the four-camera app is on top
                // or its show property is set.
                ++fourCamCounter;
                if (fourCamCounter >= 2) {
                    ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                    fourCamCounter = 0;
                }
            }
        }
    };

    /**
     * Registered on the phone state notifier. In other apps, a call change leaves sound as it is.
     */
    public Runnable cameraTask = new Runnable() {
        @Override
        public void run() {
            // Sound follows the call only while app 13 or the car UI is current.
            if (DataMain.sAppId == 13 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                // Phone states 3, 4 and 5 are the same set for which voiceAudioNotify leaves sound
                // alone and cmd 2 turns it on.
                if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                    applySoundOn(true);
                } else {
                    applySoundOn(false);
                }
            }
        }
    };
    /**
     * Set to 15 by cmd 2 with a nonzero value and counted down by timeoutTask. appIdTask reads it
     * to leave the camera packet to timeoutTask.
     */
    public int timeoutCounter = 0;
    public Runnable appIdTask = new Runnable() {
        @Override
        public void run() {
            // prevAppId starts at 255, so the first event counts as a change unless the id is 255.
            if (prevAppId == DataMain.sAppId) {
                return;
            }
            // Switching into app 13 only records prevAppId; turning sound on there is left to the
            // navigation, voice and phone listeners.
            if (DataMain.sAppId != 13) {
                ObjApp.getMsgView().log(LogType.CANBUS, "DataMain.sAppId 22222222222222 = " + DataMain.sAppId);
                ObjApp.getMsgView().log(LogType.CANBUS, "appId_prev 3333333333333 = " + prevAppId);
                // Only leaving app 13 resends the camera setup and mix level. Switching to any app
                // other than 13 turns sound off.
                if (prevAppId == 13) {
                    // While timeoutCounter is still positive, the packet is left to timeoutTask,
                    // which sends it when the count runs out.
                    if (radarState != 0 && timeoutCounter <= 0) {
                        int radarLevel2;
                        if (radarLevel == 0 && mirrorState == 1) {
                            radarLevel2 = 3;
                        } else {
                            radarLevel2 = radarLevel;
                        }
                        // The same packet that timeoutTask builds, with 3 replacing level 0 when
                        // mirrorState is 1.
                        ToolkitDev.writeMcu(227, 202, 4, radarLevel2, guideFlag, (cameraAngle << 7 & 0x80) | (audioMode << 4 & 0x70) | (guideState << 3 & 0x8), volumeMode);
                    }
                    // The mix level is applied on leaving app 13 even when the camera packet is
                    // withheld.
                    HandlerSound.handleTempMute(delayTime);
                }
                if (soundOn) {
                    applySoundOn(false);
                }
            }
            // prevAppId is updated on every change, including changes into app 13.
            prevAppId = DataMain.sAppId;
        }
    };
    /**
     * Last navigation sound state seen by naviSoundTask.
     */
    public int lastNaviSound = 0;

    public Runnable naviSoundTask = new Runnable() {
        @Override
        public void run() {
            // Recorded before the app check, so it changes even when no sound change follows.
            lastNaviSound = DataSound.sNaviSoundOn;
            ObjApp.getMsgView().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + DataSound.sNaviSoundOn + "---- caruitype =   " + canbusType);
            // In app 13, navi sound 1 turns sound on, and 0 turns it off only when extraState is
            // 0; other values change nothing. Outside app 13, sound is turned off.
            if (DataMain.sAppId == 13) {
                if (DataSound.sNaviSoundOn != 0) {
                    if (DataSound.sNaviSoundOn == 1) {
                        applySoundOn(true);
                    }
                } else if (DataMain.extraState == 0) {
                    applySoundOn(false);
                }
            } else if (soundOn) {
                applySoundOn(false);
            }
        }
    };
    /**
     * Last voice state acted on by voiceAudioNotify. It starts at 0, so a first notification with
     * voice 0 is not treated as a change.
     */
    public int lastSoundTone = 0;
    public INotify voiceAudioNotify;
    public boolean pendingSound = false;
    /**
     * Cached output state compared by applySoundOn. It starts false, so an initial
     * applySoundOn(false) changes nothing.
     */
    public boolean soundOn = false;
    public boolean lockFlag = false;

    /**
     * Each setter sends its param, updates the static field and writes settingsStore only when the
     * stored value differs. This one also sends all five picture values to the MCU in a single 153
     * packet.
     */
    public final void setPictureSettings(int n, int n2, int n3, int n4, int n5) {
        // Params 163 to 167 carry tint, brightness, contrast, saturation and hue, in that order.
        CanbusFactory.sendParam(163, n);
        CanbusFactory.sendParam(164, n2);
        CanbusFactory.sendParam(165, n3);
        CanbusFactory.sendParam(166, n4);
        CanbusFactory.sendParam(167, n5);
        // The 153 packet is sent on every call, even when all five values are unchanged, while
        // each store slot is written only on a change.
        ToolkitDev.writeMcu(227, 153, 5, n, n2, n3, n4, n5);
        tintLevel = n;
        if (settingsStore.getLastPut(eighteenId, 0) != tintLevel) {
            settingsStore.putDelay(eighteenId, tintLevel);
        }
        brightness = n2;
        if (settingsStore.getLastPut(nineteenId, 0) != brightness) {
            settingsStore.putDelay(nineteenId, brightness);
        }
        contrast = n3;
        if (settingsStore.getLastPut(twentyId, 0) != contrast) {
            settingsStore.putDelay(twentyId, contrast);
        }
        saturation = n4;
        if (settingsStore.getLastPut(twentyOneId, 0) != saturation) {
            settingsStore.putDelay(twentyOneId, saturation);
        }
        hue = n5;
        if (settingsStore.getLastPut(twentyTwoId, 0) != hue) {
            settingsStore.putDelay(twentyTwoId, hue);
        }
    }

    /**
     * Persisted under tenId with default 20; cmd 2 applies this value as the mix level when its
     * value is 0.
     */
    public final void setTimeoutValue(final int n) {
        CanbusFactory.sendParam(152, n);
        timeout = n;
        if (settingsStore.getLastPut(tenId, 20) != timeout) {
            settingsStore.putDelay(tenId, timeout);
        }
    }

    /**
     * Persisted under elevenId with default 30; timeoutTask, appIdTask and the resend use it as
     * the mix level.
     */
    public final void setDelayTime(final int n) {
        CanbusFactory.sendParam(153, n);
        delayTime = n;
        if (settingsStore.getLastPut(elevenId, 30) != delayTime) {
            settingsStore.putDelay(elevenId, delayTime);
        }
    }

    /**
     * Persisted under twelveId and sent as param 155.
     */
    public final void setFrontCamMode(final int n) {
        CanbusFactory.sendParam(155, n);
        frontCamMode = n;
        if (settingsStore.getLastPut(twelveId, 0) != frontCamMode) {
            settingsStore.putDelay(twelveId, frontCamMode);
        }
    }

    /**
     * Persisted under thirteenId and sent as param 157.
     */
    public final void setSideCam(final int n) {
        CanbusFactory.sendParam(157, n);
        sideCam = n;
        if (settingsStore.getLastPut(thirteenId, 0) != sideCam) {
            settingsStore.putDelay(thirteenId, sideCam);
        }
    }

    /**
     * Persisted under fourteenId and sent as param 156.
     */
    public final void setLightLevel(final int n) {
        CanbusFactory.sendParam(156, n);
        lightLevel = n;
        if (settingsStore.getLastPut(fourteenId, 0) != lightLevel) {
            settingsStore.putDelay(fourteenId, lightLevel);
        }
    }

    /**
     * Persisted under fifteenId. Frame 32 ids 21, 22 and 26 send keys only while it is 1.
     */
    public final void setGearState(final int n) {
        CanbusFactory.sendParam(158, n);
        gearState = n;
        if (settingsStore.getLastPut(fifteenId, 0) != gearState) {
            settingsStore.putDelay(fifteenId, gearState);
        }
    }

    /**
     * Persisted under sixteenId. When radarLevel is 0, a value of 1 turns the first byte of the
     * 202 packet into 3.
     */
    public final void setMirrorState(final int n) {
        CanbusFactory.sendParam(161, n);
        mirrorState = n;
        if (settingsStore.getLastPut(sixteenId, 0) != mirrorState) {
            settingsStore.putDelay(sixteenId, mirrorState);
        }
    }

    /**
     * Persisted under seventeenId. Its bit 0 becomes bit 3 of the third byte of the 202 packet.
     */
    public final void setGuideState(final int n) {
        CanbusFactory.sendParam(162, n);
        guideState = n;
        if (settingsStore.getLastPut(seventeenId, 0) != guideState) {
            settingsStore.putDelay(seventeenId, guideState);
        }
    }

    /**
     * The property is written only together with the store, so a value already stored does not
     * rewrite it.
     */
    public final void setAllScreenOn(final int n) {
        CanbusFactory.sendParam(168, n);
        allScreenOn = n;
        if (settingsStore.getLastPut(twentyThreeId, 0) != allScreenOn) {
            SystemProperties.set("persist.sys.allscreenon", String.format(Locale.US, "%d", allScreenOn));
            settingsStore.putDelay(twentyThreeId, allScreenOn);
        }
    }

    /**
     * Persisted under twentyFourId. Frame 36 and backDelayTask read it to choose between an
     * immediate and a delayed volume restore.
     */
    public final void setSleepState(final int n) {
        CanbusFactory.sendParam(169, n);
        sleepState = n;
        if (settingsStore.getLastPut(twentyFourId, 0) != sleepState) {
            settingsStore.putDelay(twentyFourId, sleepState);
        }
    }

    /**
     * Persisted under twentySevenId. A value of 1 swaps the keys sent for wheel ids 6 and 7.
     */
    public final void setWheelBtnMode(final int n) {
        CanbusFactory.sendParam(173, n);
        wheelBtnMode = n;
        if (settingsStore.getLastPut(twentySevenId, 0) != wheelBtnMode) {
            settingsStore.putDelay(twentySevenId, wheelBtnMode);
        }
    }

    /**
     * Reached from cmd 0 with selector 0x80, the same byte this setter sends to the MCU as
     * selector 128. The 198 packet goes out on every call, even when the value is unchanged.
     */
    public final void setCameraType(final int n) {
        CanbusFactory.sendParam(172, n);
        cameraType = n;
        ToolkitDev.writeMcu(227, 198, 2, 128, n);
        if (settingsStore.getLastPut(twentySixId, 0) != cameraType) {
            settingsStore.putDelay(twentySixId, cameraType);
        }
    }

    /**
     * Persisted under twentyFiveId. In frame 36, a value of 1 makes entering park open the car UI
     * instead of showing the radar overlay.
     */
    public final void setSideCamMode(final int n) {
        CanbusFactory.sendParam(170, n);
        sideCamMode = n;
        if (settingsStore.getLastPut(twentyFiveId, 0) != sideCamMode) {
            settingsStore.putDelay(twentyFiveId, sideCamMode);
        }
    }

    /**
     * The param is masked to 16 bits, while the field and the store keep the full value.
     */
    public final void setScreenWidth(final int n) {
        CanbusFactory.sendParam(150, n & 0xFFFF);
        screenWidth = n;
        if (settingsStore.getLastPut(eightId, 0) != screenWidth) {
            // countdownTask also writes this property directly, because a resend of the stored
            // width finds no change here.
            SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", screenWidth));
            settingsStore.putDelay(eightId, screenWidth);
        }
    }

    /**
     * Same handling as setScreenWidth, with param 151, slot nineId and persist.sys.height.
     */
    public final void setScreenHeight(final int n) {
        CanbusFactory.sendParam(151, n & 0xFFFF);
        screenHeight = n;
        if (settingsStore.getLastPut(nineId, 0) != screenHeight) {
            SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", screenHeight));
            settingsStore.putDelay(nineId, screenHeight);
        }
    }

    // No file of the tree holds this; written from its callers.
    private static void setOptionP(int value) {
    }

    /**
     * Modes 0-3 select a video mode on device 15 when that device is a Chip8918Driver. Other modes
     * are stored but leave the device unchanged.
     */
    public final void setMode(final int n) {
        // The param is sent before the device lookup, so it goes out even when no matching device
        // exists.
        CanbusFactory.sendParam(149, n);
        mode = n;
        // The device of type 15 is looked up on every call. When it is absent or not a Chip8918,
        // only the param and the store are updated.
        final ImageDevice2 device = DeviceManager.getManager().findImageDevice2ByType(15);
        if (device != null && device instanceof Chip8918) {
            switch (mode) {
                case 0:
                    ((Chip8918) device).check926(-1);
                    break;
                case 1:
                    ((Chip8918) device).check926(222);
                    break;
                case 2:
                    ((Chip8918) device).check926(218);
                    break;
                case 3:
                    ((Chip8918) device).check926(219);
                    break;
                default:
                    break;
            }
        }
        // mode is stored even when no device was changed.
        if (settingsStore.getLastPut(sevenId, 0) != mode) {
            settingsStore.putDelay(sevenId, mode);
        }
    }

    /**
     * Persisted under sixId but compared with a default of 0, while countdownTask reads the slot
     * with a default of 1.
     */
    public final void setVolumeMode(final int n) {
        CanbusFactory.sendParam(148, n);
        volumeMode = n;
        if (settingsStore.getLastPut(sixId, 0) != volumeMode) {
            settingsStore.putDelay(sixId, volumeMode);
        }
    }

    /**
     * Persisted under fiveId. Its low three bits become bits 4 to 6 of the third byte of the 202
     * packet.
     */
    public final void setAudioMode(final int n) {
        CanbusFactory.sendParam(147, n);
        audioMode = n;
        if (settingsStore.getLastPut(fiveId, 0) != audioMode) {
            settingsStore.putDelay(fiveId, audioMode);
        }
    }

    /**
     * Persisted under fourId. Its bit 0 becomes bit 7 of the third byte of the 202 packet.
     */
    public final void setCameraAngle(final int n) {
        CanbusFactory.sendParam(146, n);
        cameraAngle = n;
        if (settingsStore.getLastPut(fourId, 0) != cameraAngle) {
            settingsStore.putDelay(fourId, cameraAngle);
        }
    }

    /**
     * Persisted under threeId with default 8, and sent as the second byte of the 202 packet.
     */
    public final void setGuideFlag(final int n) {
        CanbusFactory.sendParam(145, n);
        guideFlag = n;
        if (settingsStore.getLastPut(threeId, 8) != guideFlag) {
            settingsStore.putDelay(threeId, guideFlag);
        }
    }

    /**
     * Not persisted: on each start this comes from frame 53 or, before that frame, from sendValues
     * 0xF8.
     */
    public final void setRadarLevel(final int n) {
        CanbusFactory.sendParam(144, n);
        radarLevel = n;
    }

    /**
     * Persisted under oneId. A value of 0 stops timeoutTask and appIdTask from sending the 202
     * packet.
     */
    public final void setRadarState(final int n) {
        CanbusFactory.sendParam(143, n);
        radarState = n;
        if (settingsStore.getLastPut(oneId, 0) != radarState) {
            settingsStore.putDelay(oneId, radarState);
        }
    }

    /**
     * soundOn caches the output state, so calls with the same value or with accOn 0 do nothing.
     * The output driven is chosen by ro.fyt.platform.
     */
    public final void applySoundOn(final boolean soundOn) {
        // For this lastSource value the output is forced on regardless of the argument, and
        // soundOn is not updated.
        if (CanBusState.lastSource == 3146183) {
            final String get = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(get)) {
                ToolsJni.cmd_31_fan_en(1);
            } else if ("6316".equals(get) || "6312".equals(get)) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 1);
            } else if ("6315".equals(get) || "6318".equals(get)) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            }
        } else {
            // The accOn check comes before soundOn is updated. A request dropped while accOn is 0
            // is therefore not cached, and a later call with the same value still switches the
            // output.
            if (DataMain.sAccOn == 0) {
                return;
            }
            ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.soundOn);
            if (this.soundOn == soundOn) {
                return;
            }
            this.soundOn = soundOn;
            ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 222222=== " + this.soundOn);
            // The platform property selects the call: 6521 uses cmd_31_fan_en, 6316 and 6312 set
            // io 13, 6315 and 6318 set io 14, and any other value sets io 5.
            final String get2 = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(get2)) {
                if (soundOn) {
                    ToolsJni.cmd_31_fan_en(1);
                } else {
                    ToolsJni.cmd_31_fan_en(0);
                }
            } else if ("6316".equals(get2) || "6312".equals(get2)) {
                if (soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                }
            } else if ("6315".equals(get2) || "6318".equals(get2)) {
                if (soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                }
            } else if (soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
        }
    }

    /**
     * The value in CanBusState.slotValues at index n is sent back to the requesting callback; n2
     * is not read.
     */
    @Override
    public void register(final IModuleCallback request, final int n, final int n2) {
        // Indices outside 0..188 are ignored without a reply.
        if (n >= 0 && n < 189) {
            ModuleCallbackList.update(request, n, CanBusState.slotValues[n]);
        }
    }

    @Override
    public ModuleObject get(final int n, final int[] array, final float[] array2, final String[] array3) {
        // No state is served through this path; callers always get null.
        return null;
    }

}
