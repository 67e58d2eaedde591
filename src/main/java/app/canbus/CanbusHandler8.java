/*
 * Bridges a vehicle CAN adapter on a serial link to the head unit's numbered parameter slots, in
 * both directions. Incoming bytes reach onBytes, which rebuilds frames in a 1024-byte buffer using
 * one of two framings chosen by CanBusState.lastSource, checks each checksum and passes good
 * frames to onParseFrame. onParseFrame decodes bit fields into CanbusFactory.sendParam calls, key
 * events and app launches. Outgoing requests come through onSendValues and the setX methods, which
 * clamp values, send MCU messages and persist settings in prefs slots that pollRunnable replays
 * after start-up. onInit registers the runnables that react to app, gear, navigation-sound and
 * phone changes, onRelease removes them, and most settings live in static fields shared by every
 * instance.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import com.valdetra.jni.ToolsJni;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.AppConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import java.util.Locale;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.SoundManager;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import util.log.LogType;

/**
 * Receives raw serial chunks through onBytes as a ByteArrayListener, and module requests through
 * the BaseModule overrides onInit, onSendValues, registerCallbackWithMask, queryState and
 * onRelease.
 */
public class CanbusHandler8 extends BaseModule implements ByteArrayListener {

    /**
     * Bit 3 of the status byte in frame 50, always 0 or 1 once set there. It is static, so every
     * instance sees it. onSendValues type 1005 sends command 32 only while it is nonzero.
     */
    public static int sourceState;
    public CanbusReceiver receiver;
    /**
     * Live copies of the settings written by the setX methods below. Each setter also stores its
     * value in a prefs slot, and pollRunnable reloads those slots into these fields. Other code
     * reads the statics directly: tempValue and sensitivity are passed to
     * SoundManager.handleKeyCommand, and zoneValue mirrors one field of frame 49.
     */
    public static int displayMode;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Starts at 20, the same default pollRunnable uses when it loads slot 10, so an empty
     * preference store leaves the value unchanged.
     */
    public static int sensitivity = 20;
    /**
     * Starts at 36, matching the default of loadInt(11, 36).
     */
    public static int tempValue = 36;
    /**
     * Starts at 1, matching loadInt(2, 1). carTypeRunnable repeats its five-message burst only
     * while this is nonzero.
     */
    public static int modeA = 1;
    public static int fanLevel;
    public static int airFlow;
    public static int heatLevel;
    public static int lightStrength;
    /**
     * The defaults 50 and 128 match the defaults pollRunnable passes for slots 19 to 22 when it
     * replays setRgbValues.
     */
    public static int brightnessValue = 50;
    public static int contrastValue = 128;
    public static int saturationValue = 128;
    public static int hueValue = 128;
    public static int allScreenOn;
    public static int zoneValue;
    public static int screenButtonVisible;
    /**
     * 255 means no tone has been chosen. setLightTone skips the MCU message for 255, and
     * pollRunnable sends a per-source default tone only while this is still 255.
     */
    public static int lightTone = 255;

    /**
     * Row of keyMapB matched by the last key-down in frame 100. 255 marks that no key is held, and
     * release handling checks for it before sending.
     */
    public int pageIndex;
    /**
     * Last value pair accepted for each of the 15 entries of frame 39 and the 5 entries of frame
     * 35. Entries are null until their first accepted pair. Each is passed to
     * CanbusFactory.sendCommand as the previous value and replaced only when that call returns
     * true.
     */
    public int[][] extraParams = new int[15][];
    public int[][] sensorParams = new int[5][];
    /**
     * Last on/off bit seen for the external source. Frames 36 and 50 both write it, and
     * lescRunnable acts on it once countdown has run out.
     */
    public int soundState = 0;
    /**
     * Set to 5 on each change of soundState in frame 36. lescRunnable counts it below zero before
     * it reacts, so a short toggle produces no action.
     */
    public int countdown = 0;
    /**
     * True while the primary page was brought forward because of the source bit, so that the
     * source's off transition can send key 6 and restore the volume.
     */
    public boolean pendingRestore = false;
    /**
     * Volume saved by lescRunnable before it applies a scaled one. It is restored when the source
     * turns off.
     */
    public int savedValue = 0;
    /**
     * First data byte of the last frame 32, masked to 0..255. It is looked up in keyMap or
     * keyMapAlt.
     */
    public int lastCommand = 0;
    /**
     * Row of keyMap or keyMapAlt matched by the last key-down. 255 means nothing is held.
     */
    public int matchIndex;
    /**
     * Rows of {incoming code, key code}. The three tables start empty, so lookups match nothing
     * until rows are put in.
     */
    public int[][] keyMap = new int[][]{};
    public int[][] keyMapAlt = new int[][]{};
    public int lastCode = 0;
    public int[][] keyMapB = new int[][]{};
    /**
     * Receive buffer shared by both framings. When a chunk would overflow it, everything already
     * buffered is dropped.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes in buffer. Consumed bytes are shifted out at the end of each onBytes
     * call.
     */
    public int bufferLength = 0;
    /**
     * Scan position inside buffer. It is reset to 0 after each compaction, so it only carries over
     * within a single call.
     */
    public int parseStart = 0;
    /**
     * End index (checksum position) of the frame being checked. Between calls a nonzero value
     * means a frame whose tail has not yet arrived, with its end stored relative to buffer start.
     */
    public int frameEnd = 0;
    /**
     * Previous state byte for key code 18. Only transitions out of 1, to 2 or to 0, trigger
     * actions.
     */
    public int lastFlag = 0;
    /**
     * Starts at -1 so the first status in frame 98 always counts as a change.
     */
    public int lastStatus = -1;
    /**
     * Set from bit 0 of frame 50. pollRunnable replays the display mode and the flag byte only
     * while it is true.
     */
    public boolean steerEnabled = false;
    /**
     * Copies DataState.sourceFlag into parameter 139 when it is 0 or 1. Any other value leaves the
     * parameter untouched.
     */
    public Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            int flag = DataState.sourceFlag;
            if (flag != 0) {
                if (flag == 1) {
                    CanbusFactory.sendParam(139, 1);
                }
            } else {
                CanbusFactory.sendParam(139, 0);
            }
        }
    };
    /**
     * Last value of bit 2 in the third status byte of frame 40. It is used to detect a 1-to-0
     * change for a few source types.
     */
    public int airMode = 0;
    /**
     * Copy of EqState.queueLength taken on each naviRunnable run.
     */
    public int naviSoundOn = 0;
    /**
     * Together with g4Runnable, turns the sound output on while either EqState.queueLength or
     * DataState.reverseGear is 1 in app 13. Each runnable turns it off only when its own value is
     * 0 and the other value is 0 too. Outside app 13 the output is switched off if it was on.
     */
    public Runnable naviRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusHandler8.this.naviSoundOn = EqState.queueLength;
            SystemServices.getLogger().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + EqState.queueLength + "---- caruitype =   " + CanbusHandler8.this.lastStatus);
            if (DataState.currentAppId == 13) {
                int naviState = EqState.queueLength;
                if (naviState != 0) {
                    if (naviState == 1) {
                        CanbusHandler8.this.updateSoundState(true);
                    }
                } else if (DataState.reverseGear == 0) {
                    CanbusHandler8.this.updateSoundState(false);
                }
            } else if (CanbusHandler8.this.soundOn) {
                CanbusHandler8.this.updateSoundState(false);
            }
        }
    };
    /**
     * Last reverseGear handled. g4Runnable returns at once while the gear value is unchanged.
     */
    public int lastG4 = 0;
    public boolean sendPending = false;
    /**
     * Runs on gear changes. During phone states 3, 4 or 5 it records the new gear but leaves the
     * output alone, so cameraRunnable stays in control while those states last.
     */
    public Runnable g4Runnable = new Runnable() {
        @Override
        public void run() {
            if (CanbusHandler8.this.lastG4 != DataState.reverseGear) {
                CanbusHandler8.this.lastG4 = DataState.reverseGear;
                int phone = BtState.phoneState;
                if (phone != 3 && phone != 4 && phone != 5) {
                    if (DataState.currentAppId == 13) {
                        int gear = DataState.reverseGear;
                        if (gear != 0) {
                            if (gear == 1) {
                                CanbusHandler8.this.updateSoundState(true);
                            }
                        } else if (EqState.queueLength == 0) {
                            CanbusHandler8.this.updateSoundState(false);
                        }
                    } else if (CanbusHandler8.this.soundOn) {
                        CanbusHandler8.this.updateSoundState(false);
                    }
                }
            }
        }
    };
    /**
     * Output state last applied by updateSoundState. Calls asking for the same state return before
     * touching the pins.
     */
    public boolean soundOn = false;
    public boolean ready = false;
    /**
     * Runs on phone-state changes, but only in app 13 or while the car UI package is on top. Phone
     * states 3, 4 and 5 turn the output on and any other state turns it off, whatever the gear or
     * navigation state.
     */
    public Runnable cameraRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataState.currentAppId != 13) {
                if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                    return;
                }
            }
            int phone = BtState.phoneState;
            if (phone != 3 && phone != 4 && phone != 5) {
                CanbusHandler8.this.updateSoundState(false);
            } else {
                CanbusHandler8.this.updateSoundState(true);
            }
        }
    };
    /**
     * Number of passes pollRunnable has left. initRunnable sets it to 5, so four replay passes run
     * before the poll cancels itself.
     */
    public int initCountdown = 0;
    /**
     * Startup handler: for eight listed source types, and only when the bin-version file check
     * passes, it first forces the sound output off. It drives the same per-platform pin that
     * updateSoundState uses. It then starts the replay poll.
     */
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            int carType = CanBusState.lastSource;
            if ((carType == 12648900 || carType == 2621894 || carType == 4915655 || carType == 4587975 || carType == 4719047 || carType == 5505479 || carType == 1114567 || carType == 1180103)
                    && (CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("") || CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains(""))) {
                // The platform property decides which output is driven: a dedicated call on 6521,
                // IO 13 on 6316 and 6312, IO 14 on 6315 and 6318, and IO 5 on all others.
                String platform = SystemProperties.get("ro.fyt.platform", "");
                if ("6521".equals(platform)) {
                    ToolsJni.cmd_31_fan_en(0);
                } else {
                    if ("6316".equals(platform) || "6312".equals(platform)) {
                        ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                    } else {
                        if ("6315".equals(platform) || "6318".equals(platform)) {
                            ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                        } else {
                            ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                        }
                    }
                }
            }
            // initCountdown is set after scheduling, but pollRunnable decrements it before its
            // first check, so the first run still sees 4.
            CanbusKeys.scheduleTask(CanbusHandler8.this.pollRunnable);
            CanbusHandler8.this.initCountdown = 5;
        }
    };
    /**
     * Replays the saved settings to the MCU after start-up. With initCountdown at 5, runs two to
     * five decrement to 4, 3, 2 and 1 and resend everything. The run that reaches 0 cancels the
     * task and leaves 6 in the counter.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusHandler8 canbusHandler8 = CanbusHandler8.this;
            if (--canbusHandler8.initCountdown > 0) {
                // The ACC state and a fixed sub-id 40 message are resent on every pass, before any
                // saved setting.
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                SerialDeviceSetup.sendMcuData(227, -112, 2, 40, 0);
                // Cycle mode, zone and light tone are replayed for every source type. setLightTone
                // runs here before the tone defaults below, so a stored tone other than 255 has
                // already been sent.
                CanbusHandler8.this.setCycleMode(CanbusHandler8.this.prefs.loadInt(5, 0));
                CanbusHandler8.this.setZone(CanbusHandler8.this.prefs.loadInt(24, 0));
                CanbusHandler8.this.setLightTone(CanbusHandler8.this.prefs.loadInt(26, 255));
                // The per-source replays below run only while ACC is on.
                if (DataState.accOn == 1) {
                    // Only these five source types use the screen-button service, matching the
                    // types that get a CanbusReceiver in onInit.
                    switch (CanBusState.lastSource) {
                        case 5112263:
                        case 5177799:
                        case 5243335:
                        case 5308871:
                        case 5505479:
                            CanbusHandler8.this.setScreenButton(CanbusHandler8.this.prefs.loadInt(25, 0));
                            break;
                        default:
                            break;
                    }
                    switch (CanBusState.lastSource) {
                        case 65991:
                        case 5243333:
                            // The default tone value after sub-id 39 depends on the source group:
                            // 8, 0, 1, 3, 16, 17, 7 or 6. It is sent only when no explicit tone is
                            // stored.
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 8);
                            }
                            break;
                        case 131527:
                        case 3604935:
                        case 3670471:
                        case 5112263:
                        case 5243335:
                        case 8126903:
                        case 10092999:
                        case 10879431:
                        case 14942662:
                        case 15204806:
                        case 16318918:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 0);
                            }
                            break;
                        case 197063:
                        case 3736007:
                        case 4194759:
                        case 4784583:
                        case 5177799:
                        case 5308871:
                        case 8192439:
                        case 10158535:
                        case 16187846:
                        case 16253382:
                        case 16384454:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 1);
                            }
                            break;
                        case 1114567:
                        case 1180103:
                        case 2621894:
                        case 4587975:
                        case 4719047:
                        case 4915655:
                        case 5505479:
                        // This group also gets the RGB values replayed. Depending on the type it
                        // then gets a default tone or the full climate and screen replay.
                        case 12648900: {
                            CanbusHandler8.this.setRgbValues(CanbusHandler8.this.prefs.loadInt(18, 0), CanbusHandler8.this.prefs.loadInt(19, 50), CanbusHandler8.this.prefs.loadInt(20, 128), CanbusHandler8.this.prefs.loadInt(21, 128), CanbusHandler8.this.prefs.loadInt(22, 128));
                            int carType = CanBusState.lastSource;
                            // 1114567 gets default tone 0, 4915655 gets 8, and 1180103, 4587975
                            // and 5505479 fall through to default tone 1 below.
                            if (carType == 1114567) {
                                if (lightTone == 255) {
                                    SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 0);
                                }
                                break;
                            }
                            if (carType != 1180103 && carType != 4587975 && carType != 5505479) {
                                if (carType == 4915655) {
                                    if (lightTone == 255) {
                                        SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 8);
                                    }
                                    break;
                                }
                                // The remaining types replay the climate and screen settings only
                                // when the bin-version file check passes.
                                if (!CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("") && !CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("")) {
                                    break;
                                }
                                CanbusHandler8.this.setNValue(CanbusHandler8.this.prefs.loadInt(2, 1));
                                CanbusHandler8.this.setFanLevel(CanbusHandler8.this.prefs.loadInt(3, 0));
                                CanbusHandler8.this.setSensitivity(CanbusHandler8.this.prefs.loadInt(10, 20));
                                CanbusHandler8.this.setTempValue2(CanbusHandler8.this.prefs.loadInt(11, 36));
                                // When the car UI is not on top, an explicit sub-id 227 value 0 is
                                // sent, and the current tempValue goes to SoundManager.
                                if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                    SerialDeviceSetup.sendMcuData(227, 227, 1, 0);
                                    SoundManager.handleKeyCommand(tempValue);
                                }
                                CanbusHandler8.this.setAirFlow2(CanbusHandler8.this.prefs.loadInt(4, 0));
                                // Slot 8 holds the width and 0 means unset. The property is
                                // written only for a nonzero stored value that differs from the
                                // current property. Height in slot 9 is handled the same way.
                                if (CanbusHandler8.this.prefs.loadInt(8, 0) != 0 && SystemProperties.getInt("persist.sys.width", 0) != CanbusHandler8.this.prefs.loadInt(8, 0)) {
                                    SystemProperties.set("persist.sys.width", String.format(Locale.US, "", Integer.valueOf(CanbusHandler8.this.prefs.loadInt(8, 0))));
                                }
                                CanbusHandler8.this.setScreenWidth(CanbusHandler8.this.prefs.loadInt(8, 0));
                                if (CanbusHandler8.this.prefs.loadInt(9, 0) != 0 && SystemProperties.getInt("persist.sys.height", 0) != CanbusHandler8.this.prefs.loadInt(9, 0)) {
                                    SystemProperties.set("persist.sys.height", String.format(Locale.US, "", Integer.valueOf(CanbusHandler8.this.prefs.loadInt(9, 0))));
                                }
                                CanbusHandler8.this.setScreenHeight(CanbusHandler8.this.prefs.loadInt(9, 0));
                                CanbusHandler8.this.setAllScreenOn(CanbusHandler8.this.prefs.loadInt(23, 0));
                                break;
                            }
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 1);
                            }
                            break;
                        }
                        case 3211719:
                        case 10551751:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 3);
                            }
                            break;
                        case 3473863:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 16);
                            }
                            break;
                        case 3539399:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 17);
                            }
                            break;
                        case 5177797:
                        case 15073734:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 7);
                            }
                            break;
                        case 6619590:
                            CanbusHandler8.sendPacket(new byte[]{});
                            break;
                        case 8126917:
                            SerialDeviceSetup.sendMcuData(227, -30, 1, 106);
                            break;
                        case 8192453:
                            SerialDeviceSetup.sendMcuData(227, -30, 1, 107);
                            break;
                        case 12714436:
                            if (lightTone == 255) {
                                SerialDeviceSetup.sendMcuData(227, -125, 2, 39, 6);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The display mode is replayed and the flag byte sent as 1 or 0 from the ACC
                // state, but only after frame 50 has reported bit 0 set.
                if (CanbusHandler8.this.steerEnabled) {
                    CanbusHandler8.this.setDisplayMode(CanbusHandler8.this.prefs.loadInt(1, 0));
                    if (DataState.accOn == 1) {
                        CanbusHandler8.this.sendFlagByte(1);
                    } else {
                        CanbusHandler8.this.sendFlagByte(0);
                    }
                }
            } else {
                // Stops the poll. initRunnable must run again to restart it.
                CanbusKeys.cancelTask(CanbusHandler8.this.pollRunnable);
                CanbusHandler8.this.initCountdown = 6;
            }
        }
    };
    /**
     * Stores the integer settings under this class's simple name. register() is called in onInit
     * before the first loadInt.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Named copies of the prefs slot numbers used as literals below: 1 display mode, 2 modeA, 3
     * fan level, 4 air flow, 5 cycle mode, 8 and 9 width and height, 10 sensitivity, 11
     * temperature, 18 to 22 the RGB values, 23 all-screen-on, 24 zone, 25 screen button, 26 light
     * tone.
     */
    public final int slot1 = 1;
    public final int slot8 = 8;
    public final int slot9 = 9;
    public final int slot10 = 10;
    public final int slot11 = 11;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot18 = 18;
    public final int slot19 = 19;
    public final int slot20 = 20;
    public final int slot21 = 21;
    public final int slot22 = 22;
    public final int slot23 = 23;
    public final int slot24 = 24;
    public final int slot25 = 25;
    public final int slot26 = 26;

    // Fills in the checksum in the last byte and sends the packet
    public static void sendPacket(byte[] data) {
        // Packets of three bytes or fewer are dropped, as is null. The last byte is overwritten in
        // place, so the caller's array changes.
        int carType = CanBusState.lastSource;
        // For these three source types the checksum is the byte sum of the whole array starting at
        // index 0, and the last byte is included.
        if (carType == 4129223 || carType == 4063687 || carType == 4719047) {
            if (data != null) {
                if (data.length <= 2) {
                    return;
                }
                int last = data.length - 1;
                // The loop reads data[last] before overwriting it, so the result equals the sum of
                // the real bytes only when the caller leaves that slot 0.
                byte sum = data[0];
                for (int i = 1; i <= last; i++) {
                    sum = (byte) (sum + data[i]);
                }
                data[last] = (byte) (sum & 255);
                SerialDeviceSetup.sendRawBytes(data);
                SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(data, 0, data.length));
                return;
            }
            return;
        }
        if (data != null) {
            if (data.length <= 2) {
                return;
            }
            int last = data.length - 1;
            // For the other types the sum starts at index 1, skipping the header, and is inverted.
            // For {0x2E, 0x33, 0x04, 0x01, 0x22, 0, 0, 0}: 0x33 + 0x04 + 0x01 + 0x22 = 0x5A, and
            // 0x5A ^ 0xFF = 0xA5 is stored last.
            byte sum = 0;
            for (int i = 1; i <= last; i++) {
                sum = (byte) (sum + data[i]);
            }
            data[last] = (byte) (sum ^ 255);
            SerialDeviceSetup.sendRawBytes(data);
            SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(data, 0, data.length));
        }
    }

    /**
     * App id seen on the previous carTypeRunnable run. Starts at 0, so the first run only records
     * the current id.
     */
    public int lastCarType = 0;
    /**
     * Acts when the current app changes away from 13. If the bin-version file check passes, it
     * repeats a message five times, 50 ms apart, while modeA is nonzero. It then restores the
     * temperature through SoundManager and switches the sound output off.
     */
    public Runnable carTypeRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataState.currentAppId != CanbusHandler8.this.lastCarType) {
                if (CanbusHandler8.this.lastCarType == 13) {
                    if (CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("") || CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("")) {
                        if (modeA != 0) {
                            SerialDeviceSetup.sendMcuData(227, 131, 2, 42, 6);
                            // sleepQuietly blocks the thread this runnable runs on for about 250
                            // ms in total across the burst.
                            SystemController.sleepQuietly(50L);
                            SerialDeviceSetup.sendMcuData(227, 131, 2, 42, 6);
                            SystemController.sleepQuietly(50L);
                            SerialDeviceSetup.sendMcuData(227, 131, 2, 42, 6);
                            SystemController.sleepQuietly(50L);
                            SerialDeviceSetup.sendMcuData(227, 131, 2, 42, 6);
                            SystemController.sleepQuietly(50L);
                            SerialDeviceSetup.sendMcuData(227, 131, 2, 42, 6);
                        }
                        SoundManager.handleKeyCommand(tempValue);
                        if (CanbusHandler8.this.soundOn) {
                            CanbusHandler8.this.updateSoundState(false);
                        }
                    }
                }
                // Recorded after the check, so a move from 13 to another app acts once, not on
                // every run.
                CanbusHandler8.this.lastCarType = DataState.currentAppId;
            }
        }
    };

    public final void sendFlagByte(int flag) {
        // Normalises the flag to 0 or 1, so 5 is sent as 1 and 0 stays 0.
        SerialDeviceSetup.sendMcuData(227, 132, 2, 8, flag != 0 ? 1 : flag);
    }

    public final void sendPairCommand(int value1, int value2) {
        // Both values are narrowed to bytes, so 300 is sent as 44 (300 - 256).
        SerialDeviceSetup.sendMcuData(227, -32, 2, (byte) value1, (byte) value2);
    }

    public final void launchCarInfoActivity() {
        // Three source types open one fixed activity and all others open another. In both cases
        // nothing starts when that activity is already on top.
        int carType = CanBusState.lastSource;
        if (carType == 5243335 || carType == 5308871 || carType == 5505479) {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI")) {
                Intent intent = new Intent();
                intent.setClassName("", "com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
                // started from the application context rather than from an activity.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
                return;
            }
            return;
        }
        if (!CanbusFactory.getTopActivityClassName().equals("")) {
            Intent intent2 = new Intent();
            intent2.setClassName("", "");
            intent2.addCategory("android.intent.category.DEFAULT");
            intent2.setFlags(268435456);
            App.getInstance().startActivity(intent2);
        }
    }

    public final void sendCanbusByte(int value1, int value2) {
        // Sends a two-byte settings message with sub-id value1. onSendValues maps most of its
        // request types to this call.
        SerialDeviceSetup.sendMcuData(227, -125, 2, (byte) value1, (byte) value2);
    }

    public final void setFanLevel(int level) {
        // Levels 0 to 3 map to sub-id 39 values 4, 5, 7 and 8. Any other level updates the
        // parameter and the static but sends no MCU message.
        CanbusFactory.sendParam(144, level);
        fanLevel = level;
        switch (fanLevel) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 131, 2, 39, 4);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 131, 2, 39, 5);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(227, 131, 2, 39, 7);
                break;
            case 3:
                SerialDeviceSetup.sendMcuData(227, 131, 2, 39, 8);
                break;
        }
        // The preference is written only on change, which avoids rewriting storage when
        // pollRunnable replays a value it just loaded.
        if (prefs.loadInt(3, 1) != fanLevel) {
            prefs.setCachedInt(3, fanLevel);
        }
    }

    public final void setTempValue2(int value) {
        // Only the parameter, the static and slot 11 are updated here. The value reaches
        // SoundManager only through the calls in pollRunnable, carTypeRunnable and onSendValues.
        CanbusFactory.sendParam(145, value);
        tempValue = value;
        if (prefs.loadInt(11, 36) != tempValue) {
            prefs.setCachedInt(11, tempValue);
        }
    }

    public final void setNValue(int value) {
        // modeA also gates the repeated message in carTypeRunnable.
        CanbusFactory.sendParam(143, value);
        modeA = value;
        if (prefs.loadInt(2, 1) != modeA) {
            prefs.setCachedInt(2, modeA);
        }
    }

    public final void setRgbValues(int value1, int value2, int value3, int value4, int value5) {
        // Each of the five values goes to its own parameter, 153 to 157, and all five are also
        // sent together in one five-byte MCU message.
        CanbusFactory.sendParam(153, value1);
        CanbusFactory.sendParam(154, value2);
        CanbusFactory.sendParam(155, value3);
        CanbusFactory.sendParam(156, value4);
        CanbusFactory.sendParam(157, value5);
        SerialDeviceSetup.sendMcuData(227, 153, 5, value1, value2, value3, value4, value5);
        // Each value is persisted only if it differs from its stored slot, so unchanged fields
        // cause no writes.
        lightStrength = value1;
        if (prefs.loadInt(18, 0) != lightStrength) {
            prefs.setCachedInt(18, lightStrength);
        }
        brightnessValue = value2;
        if (prefs.loadInt(19, 0) != brightnessValue) {
            prefs.setCachedInt(19, brightnessValue);
        }
        contrastValue = value3;
        if (prefs.loadInt(20, 0) != contrastValue) {
            prefs.setCachedInt(20, contrastValue);
        }
        saturationValue = value4;
        if (prefs.loadInt(21, 0) != saturationValue) {
            prefs.setCachedInt(21, saturationValue);
        }
        hueValue = value5;
        if (prefs.loadInt(22, 0) != hueValue) {
            prefs.setCachedInt(22, hueValue);
        }
    }

    public final void setLightTone(int value) {
        // 255 is stored and persisted but not sent, which tells pollRunnable to send its
        // per-source default instead.
        CanbusFactory.sendParam(162, value);
        lightTone = value;
        if (value != 255) {
            SerialDeviceSetup.sendMcuData(227, -125, 2, 39, value);
        }
        if (prefs.loadInt(26, 255) != lightTone) {
            prefs.setCachedInt(26, lightTone);
        }
    }

    public final void setAllScreenOn(int value) {
        // persist.sys.allscreenon is written only when the value differs from the stored
        // preference, in the same step that persists it.
        CanbusFactory.sendParam(160, value);
        allScreenOn = value;
        if (prefs.loadInt(23, 0) != allScreenOn) {
            SystemProperties.set("persist.sys.allscreenon", String.format(Locale.US, "", Integer.valueOf(allScreenOn)));
            prefs.setCachedInt(23, allScreenOn);
        }
    }

    public final void setZone(int value) {
        // While zoneValue is 1, onParseFrame mirrors frame 49's second field as 14 minus the
        // value.
        CanbusFactory.sendParam(161, value);
        zoneValue = value;
        if (prefs.loadInt(24, 0) != zoneValue) {
            prefs.setCachedInt(24, zoneValue);
        }
    }

    public final void setCycleMode(int value) {
        // Sends sub-id 97, the same sub-id onSendValues type 44 routes here, so that route needs
        // no separate forward.
        CanbusFactory.sendParam(148, value);
        heatLevel = value;
        SerialDeviceSetup.sendMcuData(227, 132, 2, 97, value);
        if (prefs.loadInt(5, 0) != heatLevel) {
            prefs.setCachedInt(5, heatLevel);
        }
    }

    public final void setScreenButton(int value) {
        // 1 asks the screen-button service to show and 0 asks it to hide. Other values are stored
        // without a service call.
        CanbusFactory.sendParam(163, value);
        screenButtonVisible = value;
        if (value == 1) {
            Intent intent = new Intent("android.fyt.screenbutton.CanbusShow");
            intent.setPackage("com.fyt.screenbutton");
            App.getInstance().startService(intent);
        } else if (value == 0) {
            Intent intent2 = new Intent("android.fyt.screenbutton.CanbusHide");
            intent2.setPackage("com.fyt.screenbutton");
            App.getInstance().startService(intent2);
        }
        if (prefs.loadInt(25, 0) != screenButtonVisible) {
            prefs.setCachedInt(25, screenButtonVisible);
        }
    }

    public final void setScreenHeight(int value) {
        // Only the parameter copy is cut to 16 bits: 70000 goes out as 4464, while the static and
        // the property keep 70000.
        CanbusFactory.sendParam(141, value & 65535);
        screenHeight = value;
        if (prefs.loadInt(9, 0) != screenHeight) {
            SystemProperties.set("persist.sys.height", String.format(Locale.US, "", Integer.valueOf(screenHeight)));
            prefs.setCachedInt(9, screenHeight);
        }
    }

    public final void setScreenWidth(int value) {
        // Same 16-bit cut as height, applied to parameter 140 only.
        CanbusFactory.sendParam(140, value & 65535);
        screenWidth = value;
        if (prefs.loadInt(8, 0) != screenWidth) {
            SystemProperties.set("persist.sys.width", String.format(Locale.US, "", Integer.valueOf(screenWidth)));
            prefs.setCachedInt(8, screenWidth);
        }
    }

    public final void setAirFlow2(int value) {
        // Updates parameter 147, the static and slot 4. No MCU message is sent here.
        CanbusFactory.sendParam(147, value);
        airFlow = value;
        if (prefs.loadInt(4, 0) != airFlow) {
            prefs.setCachedInt(4, airFlow);
        }
    }

    public final void setSensitivity(int value) {
        // The static is read by onSendValues type 46, which hands it to
        // SoundManager.handleKeyCommand.
        CanbusFactory.sendParam(142, value);
        sensitivity = value;
        if (prefs.loadInt(10, 20) != sensitivity) {
            prefs.setCachedInt(10, sensitivity);
        }
    }

    public final void setDisplayMode(int value) {
        // No MCU message is sent here. The display flag goes out separately through sendFlagByte,
        // and onSendValues type 44 forwards sub-id 7 itself.
        displayMode = value;
        CanbusFactory.sendParam(136, value);
        if (prefs.loadInt(1, 0) != displayMode) {
            prefs.setCachedInt(1, displayMode);
        }
    }

    @Override
    public void onInit() {
        // initRunnable is hooked to the event bus so the replay poll starts from that event rather
        // than from onInit.
        ChannelTable.EventBus.register(this.initRunnable, 1);
        CanbusFactory.addToQueueJ(this.timeRunnable);
        CanbusKeys.addTask(this.lescRunnable);
        // Module capability flags are set to defaults first, then changed per source type below.
        this.settings.labels = new String[]{""};
        this.settings.modeE = 1;
        this.settings.modeF = 1;
        this.settings.modeG = 1;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagL = 0;
        // Must precede the first loadInt so the stored display mode is read.
        this.prefs.register();
        setDisplayMode(this.prefs.loadInt(1, 0));
        switch (CanBusState.lastSource) {
            case 1114567:
            case 1180103:
            case 2621894:
            case 4587975:
            case 4719047:
            case 4915655:
            case 5505479:
            case 12648900:
                this.settings.flagL = 1;
                ChannelTable.channelA.register(this.carTypeRunnable, 1);
                // For this group the navigation, gear, phone and source-flag handlers are
                // registered only when the bin-version file check passes. The app-change handler
                // is registered regardless.
                if (!CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("") && !CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("")) {
                    break;
                }
                EqChannels.timerT.register(this.naviRunnable, 1);
                ChannelTable.channelG.register(this.g4Runnable, 1);
                BtNotifiers.phoneStateNotifier.register(this.cameraRunnable, 1);
                ChannelTable.channelZ.register(this.soundRunnable, 1);
                break;
            case 7340471:
                this.settings.flagB = 1;
                break;
            case 8126917:
            // These two types stop the periodic time and source tasks at once, and frame 32 uses
            // keyMapAlt for them.
            case 8192453:
                CanbusKeys.removeTask(this.lescRunnable);
                CanbusFactory.removeFromQueueJ(this.timeRunnable);
                break;
            case 12714436:
                this.settings.flagL = 1;
                break;
            default:
                break;
        }
        // flagI is 1 except for the listed source types. A portrait screen then overrides it
        // below.
        this.settings.flagI = 1;
        int carType = CanBusState.lastSource;
        switch (carType) {
            case 65991:
            case 2621894:
            case 3211719:
            case 3670471:
            case 3736007:
            case 4587975:
            case 10092999:
            case 10158535:
            case 10551751:
            case 14877126:
            case 14942662:
            case 15073734:
            case 16253382:
            case 16318918:
            case 16384454:
                this.settings.flagI = 0;
                break;
            default:
                break;
        }
        switch (carType) {
            case 5112263:
            case 5177799:
            case 5243335:
            case 5308871:
            case 5505479: {
                // Only these five source types get a broadcast receiver. onRelease unregisters it
                // when the field is non-null.
                this.receiver = new CanbusReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("");
                App.getInstance().registerReceiver(this.receiver, filter);
                break;
            }
            default:
                break;
        }
        // 1 is Configuration.ORIENTATION_PORTRAIT. In portrait flagI is cleared unless the width
        // is 1080.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.flagI = 0;
            if (SystemServices.getWidth() == 1080) {
                this.settings.flagI = 1;
            }
        }
    }

    @Override
    public void onSendValues(int type, int[] intData, float[] floatData, String[] strData) {
        // Mapping of request type to the sendCanbusByte sub-id: 0→6, 1–5→0–4, 6→5, 7→7, 8–10→same,
        // 11–18→12–19, 19→35, 21→34, 23→20, 27→38, 29→37. Most branches return without sending
        // when intData is null or empty.
        switch (type) {
            case 0:
                if (intData != null && intData.length > 0) {
                    // Type 0 is clamped to 0..4, so -3 becomes 0 and 9 becomes 4. Type 6 clamps to
                    // 0..6, and types 7 and 11 clamp to 0..3.
                    if (intData[0] < 0) {
                        intData[0] = 0;
                    } else if (intData[0] > 4) {
                        intData[0] = 4;
                    }
                    sendCanbusByte(6, intData[0]);
                    return;
                }
                return;
            case 1:
                if (intData != null && intData.length > 0) {
                    // Any nonzero value becomes 1, so these types carry an on/off value.
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(0, intData[0]);
                    return;
                }
                return;
            case 2:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(1, intData[0]);
                    return;
                }
                return;
            case 3:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(2, intData[0]);
                    return;
                }
                return;
            case 4:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(3, intData[0]);
                    return;
                }
                return;
            case 5:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(4, intData[0]);
                    return;
                }
                return;
            case 6:
                if (intData != null && intData.length > 0) {
                    if (intData[0] < 0) {
                        intData[0] = 0;
                    } else if (intData[0] > 6) {
                        intData[0] = 6;
                    }
                    sendCanbusByte(5, intData[0]);
                    return;
                }
                return;
            case 7:
                if (intData != null && intData.length > 0) {
                    if (intData[0] < 0) {
                        intData[0] = 0;
                    } else if (intData[0] > 3) {
                        intData[0] = 3;
                    }
                    sendCanbusByte(7, intData[0]);
                    return;
                }
                return;
            case 8:
                // Types 8 to 10 ignore intData and always send 0.
                sendCanbusByte(8, 0);
                return;
            case 9:
                sendCanbusByte(9, 0);
                return;
            case 10:
                sendCanbusByte(10, 0);
                return;
            case 11:
                if (intData != null && intData.length > 0) {
                    if (intData[0] < 0) {
                        intData[0] = 0;
                    } else if (intData[0] > 3) {
                        intData[0] = 3;
                    }
                    sendCanbusByte(12, intData[0]);
                    return;
                }
                return;
            case 12:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(13, intData[0]);
                    return;
                }
                return;
            case 13:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(14, intData[0]);
                    return;
                }
                return;
            case 14:
                if (intData != null && intData.length > 0) {
                    // Only 0 and 1 are forwarded for type 14. Any other value sends nothing.
                    switch (intData[0]) {
                        case 0:
                            sendCanbusByte(15, 0);
                            return;
                        case 1:
                            sendCanbusByte(15, 1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 15:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(16, intData[0]);
                    return;
                }
                return;
            case 16:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(17, intData[0]);
                    return;
                }
                return;
            case 17:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(18, intData[0]);
                    return;
                }
                return;
            case 18:
                if (intData != null && intData.length > 0) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    sendCanbusByte(19, intData[0]);
                    return;
                }
                return;
            case 19:
                if (intData != null && intData.length > 0) {
                    sendCanbusByte(35, intData[0]);
                    return;
                }
                return;
            case 20:
                if (intData != null && intData.length > 0) {
                    // Value 65 sends three sub-id 65 messages with values 1, 2 and 3. Value 31
                    // sends one with value 0, and other values send nothing.
                    if (intData[0] == 65) {
                        SerialDeviceSetup.sendMcuData(227, -112, 2, 65, 1);
                        SerialDeviceSetup.sendMcuData(227, -112, 2, 65, 2);
                        SerialDeviceSetup.sendMcuData(227, -112, 2, 65, 3);
                        return;
                    } else if (intData[0] == 31) {
                        SerialDeviceSetup.sendMcuData(227, -112, 2, 31, 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 21:
                if (intData != null && intData.length > 0) {
                    sendCanbusByte(34, intData[0]);
                    return;
                }
                return;
            case 22:
                if (intData != null && intData.length > 1) {
                    // When the reversetemp property is true, sides are swapped in both directions:
                    // 2↔4 and 3↔5. So {2, 20} is sent as (4, 20). Other ids pass through
                    // unchanged.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        if (intData[0] == 2) {
                            sendPairCommand(4, intData[1]);
                            return;
                        } else if (intData[0] == 3) {
                            sendPairCommand(5, intData[1]);
                            return;
                        } else if (intData[0] == 4) {
                            sendPairCommand(2, intData[1]);
                            return;
                        } else if (intData[0] == 5) {
                            sendPairCommand(3, intData[1]);
                            return;
                        } else {
                            sendPairCommand(intData[0], intData[1]);
                            return;
                        }
                    } else {
                        sendPairCommand(intData[0], intData[1]);
                        return;
                    }
                }
                return;
            case 23:
                if (intData != null && intData.length > 0) {
                    sendCanbusByte(20, intData[0]);
                    return;
                }
                return;
            case 24:
                if (intData != null && intData.length > 0) {
                    // Type 24 sends one narrowed byte under sub-id 51. Type 25 forwards a raw pair
                    // under sub-id 132.
                    SerialDeviceSetup.sendMcuData(227, 51, 1, (byte) intData[0]);
                    return;
                }
                return;
            case 25:
                if (intData != null && intData.length > 1) {
                    SerialDeviceSetup.sendMcuData(227, 132, 2, intData[0], intData[1]);
                    return;
                }
                return;
            case 27:
                if (intData != null && intData.length > 0) {
                    sendCanbusByte(38, intData[0]);
                    return;
                }
                return;
            case 29:
                if (intData != null && intData.length > 0) {
                    sendCanbusByte(37, intData[0]);
                    return;
                }
                return;
            case 30:
                if (intData != null && intData.length > 0) {
                    // Types 30 and 35 both set parameter 158. Type 35 does not check the array
                    // first.
                    CanbusFactory.sendParam(158, intData[0]);
                    return;
                }
                return;
            case 33:
                // Builds a 0x5A 0xA5 packet whose trailing 0 is the checksum slot sendPacket
                // fills.
                sendPacket(new byte[]{90, -91, 2, 61, (byte) intData[0], (byte) intData[1], 0});
                return;
            case 34:
                int carType = CanBusState.lastSource;
                // Value 1 opens the car-info activity unless it is already on top. Value 0 sends
                // key 62 twice, with second arguments 0 then 1.
                if (carType == 5243335 || carType == 5308871 || carType == 5505479) {
                    if (intData[0] == 1) {
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI")) {
                            launchCarInfoActivity();
                            return;
                        }
                        return;
                    } else {
                        if (intData[0] == 0) {
                            CanbusKeys.sendKey(62, 0);
                            CanbusKeys.sendKey(62, 1);
                            return;
                        }
                        return;
                    }
                }
                if (intData[0] == 1) {
                    if (!CanbusFactory.getTopActivityClassName().equals("")) {
                        launchCarInfoActivity();
                        return;
                    }
                    return;
                } else {
                    if (intData[0] == 0) {
                        CanbusKeys.sendKey(62, 0);
                        CanbusKeys.sendKey(62, 1);
                        return;
                    }
                    return;
                }
            case 35:
                CanbusFactory.sendParam(158, intData[0]);
                return;
            case 40:
                if (hasLength(intData, 2)) {
                    // Sub-id 39 goes through setLightTone so the tone is persisted and 255 is kept
                    // as the default marker. Other sub-ids are forwarded raw.
                    if (intData[0] == 39) {
                        setLightTone(intData[1]);
                        return;
                    } else {
                        SerialDeviceSetup.sendMcuData(227, -125, 2, intData[0], intData[1]);
                        return;
                    }
                }
                return;
            case 41:
                if (hasLength(intData, 1)) {
                    SerialDeviceSetup.sendMcuData(227, -29, 1, intData[0]);
                    return;
                }
                return;
            case 42:
                if (hasLength(intData, 2)) {
                    SerialDeviceSetup.sendMcuData(227, -122, 2, intData[0], intData[1]);
                    return;
                }
                return;
            case 43:
                if (hasLength(intData, 2)) {
                    SerialDeviceSetup.sendMcuData(227, 144, 2, intData[0], intData[1]);
                    return;
                }
                return;
            case 44:
                if (hasLength(intData, 2)) {
                    // Sub-ids 7, 97, 98 and 99 update the matching persisted setting. Only 7 is
                    // also forwarded raw, since setCycleMode sends 97 itself, and 98 and 99 are
                    // not sent to the MCU.
                    switch (intData[0]) {
                        case 7:
                            setDisplayMode(intData[1]);
                            SerialDeviceSetup.sendMcuData(227, 132, 2, intData[0], intData[1]);
                            return;
                        case 97:
                            setCycleMode(intData[1]);
                            return;
                        case 98:
                            setZone(intData[1]);
                            return;
                        case 99:
                            setScreenButton(intData[1]);
                            return;
                        default:
                            SerialDeviceSetup.sendMcuData(227, 132, 2, intData[0], intData[1]);
                            return;
                    }
                }
                return;
            case 45:
                // Types 45 to 57 read intData without checking it first and hand the values
                // straight to the setters.
                setScreenWidth(intData[0]);
                setScreenHeight(intData[1]);
                return;
            case 46:
                // Value 1 also passes the current sensitivity to SoundManager. When lastKey is 1,
                // widgets get the inverse, 0 for 1 and 1 otherwise.
                if (intData[0] == 1) {
                    SoundManager.handleKeyCommand(sensitivity);
                }
                if (CanBusState.lastKey == 1) {
                    if (intData[0] == 1) {
                        ModuleCallbackList.dispatchInt(CanBusState.widgetSlots, 1001, 0);
                    } else {
                        ModuleCallbackList.dispatchInt(CanBusState.widgetSlots, 1001, 1);
                    }
                }
                SerialDeviceSetup.sendMcuData(227, 227, 1, intData[0]);
                return;
            case 47:
                setSensitivity(intData[0]);
                return;
            case 48:
                setNValue(intData[0]);
                return;
            case 49:
                setFanLevel(intData[0]);
                return;
            case 50:
                setTempValue2(intData[0]);
                return;
            case 51:
                setAirFlow2(intData[0]);
                return;
            case 52:
                // Each type 52 call alternates the marker byte inside sendAirCommand.
                sendAirCommand(intData[0]);
                return;
            case 53:
                setAllScreenOn(intData[0]);
                return;
            case 57:
                setRgbValues(intData[0], intData[1], intData[2], intData[3], intData[4]);
                return;
            case 1005:
                if (intData != null && intData.length > 0) {
                    // Source selections 0, 1, 3 and 2 become sub-id 33 values 1, 2, 3 and 6. Value
                    // 4 sends sub-id 32 only while sourceState is nonzero.
                    if (intData[0] == 0) {
                        sendCanbusByte(33, 1);
                    } else if (intData[0] == 1) {
                        sendCanbusByte(33, 2);
                    } else if (intData[0] == 3) {
                        sendCanbusByte(33, 3);
                    } else if (intData[0] == 2) {
                        sendCanbusByte(33, 6);
                    }
                    if (sourceState != 0 && intData[0] == 4) {
                        sendCanbusByte(32, 0);
                    }
                }
                return;
            case 1029:
                if (hasLength(intData, 2)) {
                    // Scale the touch point to the 0..255 range
                    int touchX = intData[1] * 255 / SystemServices.getWidth();
                    // On a 1024-pixel-wide screen, x = 512 gives 512 * 255 / 1024 = 127.
                    int touchY = intData[2] * 255 / SystemServices.getHeight();
                    // In portrait the vertical scale uses a fixed divisor of 520 instead of the
                    // screen height. A first value other than 0 sends the point (0, 0).
                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                        touchY = intData[2] * 255 / 520;
                    }
                    if (intData[0] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 134, 2, touchX, touchY);
                    } else {
                        SerialDeviceSetup.sendMcuData(227, 134, 2, 0, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onParseFrame(byte[] frame, int offset, int limit) {
        // offset points at the frame id for the 0x2E framing: offset + 1 is the length byte and
        // data starts at offset + 2. limit is the id, length and data count together.
        int carType;
        // For the three 0x5A 0xA5 source types, offset points at the length byte, so the id 49
        // tested here sits at offset + 1. The data bytes that follow are decoded into climate
        // parameters.
        if (frame[offset + 1] == 49 && ((carType = CanBusState.lastSource) == 4063687 || carType == 4129223 || carType == 4719047)) {
            CanbusFactory.sendParam(10, (frame[offset + 2] >> 6) & 1);
            CanbusFactory.sendParam(53, (frame[offset + 2] >> 5) & 1);
            CanbusFactory.sendParam(42, (frame[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(13, (frame[offset + 2] >> 3) & 1);
            CanbusFactory.sendParam(92, (frame[offset + 2] >> 1) & 1);
            CanbusFactory.sendParam(37, (frame[offset + 2] >> 0) & 1);

            CanbusFactory.sendParam(67, (frame[offset + 3] >> 7) & 1);
            CanbusFactory.sendParam(11, (frame[offset + 3] >> 6) & 1);
            CanbusFactory.sendParam(12, (frame[offset + 3] >> 4) & 1);
            CanbusFactory.sendParam(54, (frame[offset + 3] >> 3) & 1);
            CanbusFactory.sendParam(14, (frame[offset + 3] >> 2) & 1);
            CanbusFactory.sendParam(52, (frame[offset + 3] >> 1) & 1);
            CanbusFactory.sendParam(34, (frame[offset + 3] >> 0) & 1);

            CanbusFactory.sendParam(43, (frame[offset + 4] >> 7) & 1);
            CanbusFactory.sendParam(16, (frame[offset + 4] >> 5) & 1);
            CanbusFactory.sendParam(65, (frame[offset + 4] >> 4) & 1);
            // Two-bit fields are masked with 3 and single flags with 1, so each parameter gets
            // only its own bits of the byte.
            CanbusFactory.sendParam(30, (frame[offset + 4] >> 2) & 3);
            CanbusFactory.sendParam(29, (frame[offset + 4] >> 0) & 3);

            CanbusFactory.sendParam(32, (frame[offset + 5] >> 6) & 3);
            CanbusFactory.sendParam(31, (frame[offset + 5] >> 4) & 3);
            CanbusFactory.sendParam(75, (frame[offset + 5] >> 2) & 1);
            CanbusFactory.sendParam(80, (frame[offset + 5] >> 1) & 1);

            CanbusFactory.sendParam(77, (frame[offset + 6] >> 0) & 0xF);

            int valueR = 0;
            int valueS = 0;
            int valueT = 0;
            // The low nibble of byte 6 is a mode code expanded into three flags. For example 5
            // sets parameters 20 and 19 to 1, and codes not listed leave all three at 0.
            switch ((frame[offset + 6] >> 0) & 0xF) {
                case 3:
                    valueR = 1;
                    valueS = 0;
                    valueT = 0;
                    break;
                case 5:
                    valueR = 1;
                    valueS = 1;
                    valueT = 0;
                    break;
                case 6:
                    valueR = 0;
                    valueS = 1;
                    valueT = 0;
                    break;
                case 12:
                    valueR = 1;
                    valueS = 0;
                    valueT = 1;
                    break;
                case 13:
                    valueR = 0;
                    valueS = 1;
                    valueT = 1;
                    break;
                case 14:
                    valueR = 1;
                    valueS = 1;
                    valueT = 1;
                    break;
            }
            CanbusFactory.sendParam(20, valueR);
            CanbusFactory.sendParam(19, valueS);
            CanbusFactory.sendParam(18, valueT);
            // Parameter 22 always repeats the value sent to 18.
            CanbusFactory.sendParam(22, valueT);

            CanbusFactory.sendParam(21, (frame[offset + 7] >> 0) & 0xF);

            int valueU = frame[offset + 8];
            // The reversetemp property swaps which byte feeds the left and the right temperature.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                valueU = frame[offset + 9];
            }
            // 254 and 255 become the codes -2 and -3. Any other raw value is multiplied by 5, so
            // 44 gives 220.
            if ((valueU & 0xFF) == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if ((valueU & 0xFF) == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, (valueU & 0xFF) * 5);
            }

            int valueV = frame[offset + 9];
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                valueV = frame[offset + 8];
            }
            if ((valueV & 0xFF) == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if ((valueV & 0xFF) == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, (valueV & 0xFF) * 5);
            }

            int valueW = 0;
            int valueX = 0;
            // Byte 10 codes 1, 2 and 3 set parameter 47, 46 or both. Other values clear both.
            switch (frame[offset + 10] & 0xFF) {
                case 1:
                    valueW = 1;
                    valueX = 0;
                    break;
                case 2:
                    valueW = 0;
                    valueX = 1;
                    break;
                case 3:
                    valueW = 1;
                    valueX = 1;
                    break;
            }
            CanbusFactory.sendParam(47, valueW);
            CanbusFactory.sendParam(46, valueX);

            CanbusFactory.sendParam(44, (frame[offset + 11] >> 0) & 0xF);

            int valueY = frame[offset + 12];
            if ((valueY & 0xFF) == 254) {
                CanbusFactory.sendParam(40, -2);
            } else if ((valueY & 0xFF) == 255) {
                CanbusFactory.sendParam(40, -3);
            } else {
                CanbusFactory.sendParam(40, (valueY & 0xFF) * 5);
            }
        }
        // For the 0x5A 0xA5 framing this switch still runs on frame[offset], which for that
        // framing is the length byte.
        switch (frame[offset]) {
            case 29: {
                // Four level bytes. All zero sets the switch state to 0. A change from the stored
                // four while nothing is pending sets it to 1 and starts a four-step countdown
                // task.
                int rke1 = frame[offset + 2] & 255;
                int rke2 = frame[offset + 3] & 255;
                int rke3 = frame[offset + 4] & 255;
                int rke4 = frame[offset + 5] & 255;
                if (rke1 == 0 && rke2 == 0 && rke3 == 0 && rke4 == 0) {
                    MainControl.setSwitchState(0);
                } else if ((CommandPackets.defaultLevelG != rke1 || CommandPackets.defaultLevelH != rke2 || CommandPackets.defaultLevelI != rke3 || CommandPackets.defaultLevelJ != rke4) && DataState.pendingState == 0) {
                    MainControl.setSwitchState(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                // The new bytes are stored after the comparison, so the next frame is checked
                // against this one.
                CommandPackets.defaultLevelG = rke1;
                CommandPackets.defaultLevelH = rke2;
                CommandPackets.defaultLevelI = rke3;
                CommandPackets.defaultLevelJ = rke4;
                // mapTempLevel turns raw levels 1 to 4 into 0, 3, 6 and 9. 0 and any other value
                // give 15.
                MainControl.setRowA(mapTempLevel(frame[offset + 2] & 255));
                MainControl.setRowB(mapTempLevel(frame[offset + 3] & 255));
                MainControl.setRowC(mapTempLevel(frame[offset + 4] & 255));
                MainControl.setRowD(mapTempLevel(frame[offset + 5] & 255));
                return;
            }
            case 30:
                MainControl.setLevelA(mapTempLevel(frame[offset + 2] & 255));
                MainControl.setLevelB(mapTempLevel(frame[offset + 3] & 255));
                MainControl.setLevelC(mapTempLevel(frame[offset + 4] & 255));
                MainControl.setLevelD(mapTempLevel(0xFF & frame[offset + 5]));
                // In the flag byte, bit 6 feeds 125, bit 7 feeds 126 and the low three bits feed
                // 127.
                CanbusFactory.sendParam(125, (frame[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(126, (frame[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(127, (frame[offset + 6] >> 0) & 7);
                return;
            case 32: {
                byte valueA = frame[offset + 2];
                byte valueB = frame[offset + 3];
                // valueA is the key code and valueB its state. A nonzero state means pressed and
                // zero means released.
                this.lastCommand = valueA & 255;
                int carType2 = CanBusState.lastSource;
                // Source types 8126917 and 8192453 skip this block and use keyMapAlt below. All
                // others use keyMap.
                if (carType2 != 8126917 && carType2 != 8192453) {
                    int index = 0;
                    // The first row whose code matches is remembered in matchIndex, unless the
                    // code is 0. index is left at keyMap.length when nothing matches.
                    while (index < this.keyMap.length) {
                        if (this.lastCommand == this.keyMap[index][0]) {
                            if (this.lastCommand != 0) {
                                this.matchIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    int[][] keys = this.keyMap;
                    switch (this.lastCommand) {
                        case 3:
                            // Codes 3 and 4, when pressed in app 13 with the car UI in the
                            // background, send a sub-id 15 or 16 message pair (1 then 0).
                            // Otherwise they send key 3 or 4 twice, with 0 then 1.
                            if (valueB == 1) {
                                if (DataState.currentAppId == 13 && !AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                    SerialDeviceSetup.sendMcuData(227, -125, 2, 15, 1);
                                    SerialDeviceSetup.sendMcuData(227, -125, 2, 15, 0);
                                    return;
                                }
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            }
                            return;
                        case 4:
                            if (valueB == 1) {
                                if (DataState.currentAppId == 13 && !AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                    SerialDeviceSetup.sendMcuData(227, -125, 2, 16, 1);
                                    SerialDeviceSetup.sendMcuData(227, -125, 2, 16, 0);
                                    return;
                                }
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            }
                            return;
                        case 18:
                            // If the bin-version file check fails, code 18 acts like a plain key 5
                            // press. Otherwise only changes of the state byte matter.
                            if (!CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("") && !CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("")) {
                                if (valueB == 1) {
                                    CanbusKeys.sendKey(5, 0);
                                    CanbusKeys.sendKey(5, 1);
                                }
                                return;
                            }
                            if (this.lastFlag != valueB) {
                                // With the car UI on top, 1→2 sends key 5. In the background, 1→2
                                // launches the primary page and 1→0 sends key 5. Any other
                                // transition only updates lastFlag.
                                if (AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                    if (valueB == 2 && this.lastFlag == 1) {
                                        CanbusKeys.sendKey(5, 0);
                                        CanbusKeys.sendKey(5, 1);
                                    }
                                } else if (valueB == 2 && this.lastFlag == 1) {
                                    AppLauncher.launchPrimary();
                                } else if (valueB == 0 && this.lastFlag == 1) {
                                    CanbusKeys.sendKey(5, 0);
                                    CanbusKeys.sendKey(5, 1);
                                }
                                this.lastFlag = valueB;
                            }
                            return;
                        default:
                            // On press, the matched row's key goes out with 0. On release, the row
                            // saved in matchIndex goes out with 1 and matchIndex becomes 255, so a
                            // second release sends nothing.
                            if ((valueB & 255) != 0) {
                                if (index < keys.length) {
                                    CanbusKeys.sendKey(keys[index][1], 0);
                                }
                                return;
                            }
                            int i = this.matchIndex;
                            if (i < keys.length && i != 255) {
                                CanbusKeys.sendKey(keys[i][1], 1);
                            }
                            this.matchIndex = 255;
                            return;
                    }
                }
                int index2 = 0;
                while (index2 < this.keyMapAlt.length) {
                    if (this.lastCommand == this.keyMapAlt[index2][0]) {
                        if (this.lastCommand != 0) {
                            this.matchIndex = index2;
                        }
                        break;
                    }
                    index2++;
                }
                int[][] keysAlt = this.keyMapAlt;
                if ((valueB & 255) != 0) {
                    if (index2 < keysAlt.length) {
                        CanbusKeys.sendKey(keysAlt[index2][1], 0);
                    }
                    return;
                }
                int i2 = this.matchIndex;
                if (i2 < keysAlt.length && i2 != 255) {
                    CanbusKeys.sendKey(keysAlt[i2][1], 1);
                }
                this.matchIndex = 255;
                return;
            }
            case 35: {
                // The first byte is kept as the top byte of every value. For bytes 01 12 34
                // parameter 99 gets 0x01001234, and a 0xFFFF low word is sent as 0 in the low
                // half.
                int high = (frame[offset + 2] & 255) << 24;
                int low = (frame[offset + 3] & 255) << 8 | frame[offset + 4] & 255;
                CanbusFactory.sendParam(99, (low == 65535 ? 0 : low) | high);
                // Widgets get a plain 24-bit value built from the same three bytes, without the
                // 0xFFFF replacement.
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{16, frame[offset + 2] << 16 & 0xFF0000 | frame[offset + 3] << 8 & 0xFF00 | frame[offset + 4] & 0xFF}, null, null);
                for (int i3 = 0; i3 < 5; i3++) {
                    int[] intBuffer = new int[2];
                    intBuffer[0] = i3;
                    // Entry i is the big-endian pair at bytes 5 + 2i and 6 + 2i, with the first
                    // byte in the top 8 bits. So entries 0 to 4 use bytes 5 to 14.
                    intBuffer[1] = frame[offset + i3 * 2 + 6] & 255 | (frame[offset + i3 * 2 + 5] & 255) << 8 | high;
                    if (CanbusFactory.sendCommand(100, intBuffer, this.sensorParams[i3])) {
                        this.sensorParams[i3] = intBuffer;
                    }
                }
                return;
            }
            case 36: {
                int status = frame[offset + 2] & 255;
                // While reverseFlag is nonzero, bits 7 and 6 swap between parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (status >> 5) & 1);
                CanbusFactory.sendParam(4, (status >> 4) & 1);
                CanbusFactory.sendParam(5, (status >> 3) & 1);
                CanbusFactory.sendParam(0, (status >> 0) & 1);
                CanbusFactory.sendParam(137, (status >> 1) & 1);
                CanbusFactory.sendParam(138, (frame[offset + 3] >> 1) & 1);
                // Only while lescState is 0, a change of bit 0 in the second byte restarts the
                // five-step countdown. Turning off with a pending restore also brings back the
                // volume, sends key 6 and clears the video-ignore property.
                if (DataState.lescState == 0 && this.soundState != (frame[offset + 3] & 1)) {
                    int state = frame[offset + 3] & 1;
                    this.soundState = state;
                    if (state == 1) {
                        this.countdown = 5;
                    } else if (state == 0) {
                        this.countdown = 5;
                        if (this.pendingRestore && AppLauncher.isCurrentPageTop()) {
                            SoundManager.applyVolumeToAudio(this.savedValue);
                            SystemController.sleepQuietly(100L);
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            this.pendingRestore = false;
                        }
                    }
                }
                return;
            }
            case 38: {
                // Each byte packs single-bit flags as 0/1 parameters next to 2- and 3-bit fields.
                // Parameter 119 is not set here; frame 39 uses it.
                byte byte2 = frame[offset + 2];
                CanbusFactory.sendParam(101, (byte2 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(102, (byte2 & 0x70) >> 4);
                CanbusFactory.sendParam(103, (byte2 & 0xC) >> 2);
                CanbusFactory.sendParam(104, byte2 & 3);
                byte byte3 = frame[offset + 3];
                CanbusFactory.sendParam(105, (byte3 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(106, (byte3 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(107, (byte3 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(108, (byte3 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(109, byte3 & 7);
                byte byte4 = frame[offset + 4];
                CanbusFactory.sendParam(110, (byte4 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(111, (byte4 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(112, (byte4 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(113, (byte4 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(114, (byte4 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(115, byte4 & 7);
                byte byte5 = frame[offset + 5];
                CanbusFactory.sendParam(116, (byte5 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(117, (byte5 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(118, byte5 >> 2 & 3);
                CanbusFactory.sendParam(120, byte5 & 3);
                byte byte6 = frame[offset + 6];
                CanbusFactory.sendParam(121, byte6 >> 2 & 7);
                CanbusFactory.sendParam(122, byte6 & 3);
                CanbusFactory.sendParam(159, byte6 >> 5 & 3);
                return;
            }
            case 39: {
                // As in frame 35, the first data byte becomes the top byte. The 15 entries read
                // big-endian pairs from bytes 3 to 32.
                int value1e = (frame[offset + 2] & 255) << 24;
                for (int i4 = 0; i4 < 15; i4++) {
                    int[] intBuffer2 = new int[2];
                    intBuffer2[0] = i4;
                    intBuffer2[1] = frame[offset + i4 * 2 + 4] & 255 | (frame[offset + i4 * 2 + 3] & 255) << 8 | value1e;
                    if (CanbusFactory.sendCommand(119, intBuffer2, this.extraParams[i4])) {
                        this.extraParams[i4] = intBuffer2;
                    }
                }
                return;
            }
            case 40: {
                int carType6 = CanBusState.lastSource;
                // This generic climate layout is skipped for the 0x5A 0xA5 types and for 6619590,
                // which have their own decoders.
                if (carType6 != 6619590 && carType6 != 4063687 && carType6 != 4129223 && carType6 != 4719047) {
                    int status1 = frame[offset + 2] & 0xFF;
                    CanbusFactory.sendParam(10, status1 >> 7 & 1);
                    CanbusFactory.sendParam(11, status1 >> 6 & 1);
                    CanbusFactory.sendParam(12, status1 >> 5 & 1);
                    CanbusFactory.sendParam(58, status1 >> 4 & 1);
                    CanbusFactory.sendParam(13, status1 >> 3 & 1);
                    CanbusFactory.sendParam(14, status1 >> 2 & 1);
                    CanbusFactory.sendParam(15, status1 >> 1 & 1);
                    CanbusFactory.sendParam(17, status1 >> 0 & 1);
                    int status2 = frame[offset + 3] & 0xFF;
                    CanbusFactory.sendParam(18, status2 >> 7 & 1);
                    CanbusFactory.sendParam(19, status2 >> 6 & 1);
                    CanbusFactory.sendParam(20, status2 >> 5 & 1);
                    // Parameter 77 takes bits 5 to 7 of the byte, while parameter 20 takes only
                    // bit 5.
                    CanbusFactory.sendParam(77, status2 >> 5 & 7);
                    int fanSpeed = status2 & 0xF;
                    // The fan speed nibble is capped at 7, so a raw 12 is reported as 7.
                    CanbusFactory.sendParam(21, fanSpeed > 7 ? 7 : fanSpeed);
                    int leftTemp = frame[offset + 4] & 0xFF;
                    int rightTemp = frame[offset + 5] & 0xFF;
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftTemp = frame[offset + 5] & 0xFF;
                        rightTemp = frame[offset + 4] & 0xFF;
                    }
                    // Codes 0 and 31 become -2 and -3. 1..29 gives t*5 + 175 (1→180, 29→320) and
                    // 33..38 gives (t-33)*5 + 150 (33→150, 38→175), so the two ranges join at
                    // 175/180. Anything else gives -1.
                    if (leftTemp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (leftTemp == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (leftTemp >= 1 && leftTemp <= 29) {
                        CanbusFactory.sendParam(27, leftTemp * 5 + 175);
                    } else if (leftTemp >= 33 && leftTemp <= 38) {
                        CanbusFactory.sendParam(27, (leftTemp - 33) * 5 + 150);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                    if (rightTemp == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (rightTemp == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (rightTemp >= 1 && rightTemp <= 29) {
                        CanbusFactory.sendParam(28, rightTemp * 5 + 175);
                    } else if (rightTemp >= 33 && rightTemp <= 38) {
                        CanbusFactory.sendParam(28, (rightTemp - 33) * 5 + 150);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                    int status3 = frame[offset + 6] & 0xFF;
                    CanbusFactory.sendParam(33, status3 >> 7 & 1);
                    CanbusFactory.sendParam(16, status3 >> 6 & 1);
                    CanbusFactory.sendParam(54, status3 >> 5 & 1);
                    CanbusFactory.sendParam(76, status3 >> 4 & 1);
                    CanbusFactory.sendParam(35, status3 >> 3 & 1);
                    // For these source types, a change of bit 2 to 0 sends key 6 twice when a
                    // particular activity is on top.
                    switch (CanBusState.lastSource) {
                        case 1114567:
                        case 1180103:
                        case 3604935:
                        case 4194759:
                        case 4784583:
                        case 10092999:
                        case 10158535:
                        case 15204806:
                        case 16187846: {
                            int airBit = status3 >> 2 & 1;
                            if (this.airMode != airBit) {
                                this.airMode = airBit;
                                if (airBit == 0 && CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    CanbusFactory.sendParam(67, status3 >> 2 & 1);
                    CanbusFactory.sendParam(37, status3 & 1);
                    // (t + 35) * 5 equals the front formula t*5 + 175, so rear 1→180 and 29→320.
                    int rearTemp = frame[offset + 7] & 0xFF;
                    if (rearTemp == 0) {
                        CanbusFactory.sendParam(40, -2);
                    } else if (rearTemp == 31) {
                        CanbusFactory.sendParam(40, -3);
                    } else if (rearTemp >= 1 && rearTemp <= 29) {
                        CanbusFactory.sendParam(40, (rearTemp + 35) * 5);
                    } else if (rearTemp >= 33 && rearTemp <= 38) {
                        CanbusFactory.sendParam(40, (rearTemp - 33) * 5 + 150);
                    } else {
                        CanbusFactory.sendParam(40, -1);
                    }
                    int status4 = frame[offset + 8] & 0xFF;
                    CanbusFactory.sendParam(42, status4 >> 7 & 1);
                    CanbusFactory.sendParam(46, status4 >> 6 & 1);
                    CanbusFactory.sendParam(47, status4 >> 5 & 1);
                    CanbusFactory.sendParam(43, status4 >> 4 & 1);
                    CanbusFactory.sendParam(44, status4 & 0xF);
                    CanbusFactory.sendParam(85, frame[offset + 10] >> 4 & 1);
                    CanbusFactory.sendParam(92, frame[offset + 10] >> 2 & 1);
                    CanbusFactory.sendParam(34, frame[offset + 10] >> 3 & 1);
                    CanbusFactory.sendParam(75, frame[offset + 10] >> 1 & 1);
                    int rearRightTemp = frame[offset + 9] & 0xFF;
                    if (rearRightTemp == 0) {
                        CanbusFactory.sendParam(41, -2);
                    } else if (rearRightTemp == 31) {
                        CanbusFactory.sendParam(41, -3);
                    } else if (rearRightTemp >= 1 && rearRightTemp <= 29) {
                        CanbusFactory.sendParam(41, (rearRightTemp + 35) * 5);
                    } else if (rearRightTemp >= 33 && rearRightTemp <= 38) {
                        CanbusFactory.sendParam(41, (rearRightTemp - 33) * 5 + 150);
                    } else {
                        CanbusFactory.sendParam(41, -1);
                    }
                    // Only 3473863 and 3539399 get parameters 29 and 30 from byte 11's two
                    // nibbles.
                    int carType7 = CanBusState.lastSource;
                    if (carType7 != 3473863 && carType7 != 3539399) {
                        return;
                    }
                    CanbusFactory.sendParam(29, frame[offset + 11] >> 4 & 0xF);
                    CanbusFactory.sendParam(30, frame[offset + 11] >> 0 & 0xF);
                }
                return;
            }
            case 41:
                // Frames 41 and 53 carry a 12-bit signed steering angle with the two bytes in
                // opposite order.
                CanbusFactory.sendSteerAngleSigned12(frame[offset + 2], frame[offset + 3], false, 380);
                return;
            case 42: {
                // Bit 2 moves to bit 3, bit 3 moves to bit 4 and sourceFlag bit 0 moves to bit 6.
                // So byte 0x0C with sourceFlag 1 gives 0x08 | 0x10 | 0x40 = 0x58.
                int value2e = (frame[offset + 2] >> 2 & 1) << 3 & 8 | (frame[offset + 2] >> 3 & 1) << 4 & 0x10 | DataState.sourceFlag << 6 & 0x40;
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, value2e}, null, null);
                CommandPackets.handleButtons((frame[offset + 2] >> 2) & 1, (frame[offset + 2] >> 3) & 1, 0);
                CanbusFactory.sendParam(1032, ((frame[offset + 3] & 255) << 8) | ((frame[offset + 4] & 255) << 0));
                // Parameter 123 is a 24-bit big-endian value from bytes 7 to 9. Bytes 10 and 11
                // form a 16-bit value sent to 124, to 98 and to widgets.
                CanbusFactory.sendParam(123, (((frame[offset + 7] & 255) << 16) & 16711680) | (((frame[offset + 8] & 255) << 8) & 65280) | ((frame[offset + 9] & 255) << 0));
                int value2 = (((frame[offset + 10] & 255) << 8) & 65280) | ((frame[offset + 11] & 255) << 0);
                CanbusFactory.sendParam(124, value2);
                CanbusFactory.sendParam(98, value2);
                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{5, value2}, null, null);
                // 0 sets level 0. With the top bit set the byte counts as negative, so 0xF6 gives
                // 1000 - 10*10 = 900. Otherwise 5 gives 1050.
                int temp2 = frame[offset + 12] & 255;
                if (temp2 == 0) {
                    MainControl.setTempLevel(0);
                    return;
                }
                if ((temp2 & 128) == 128) {
                    MainControl.setTempLevel(1000 - ((256 - temp2) * 10));
                    return;
                } else {
                    MainControl.setTempLevel((temp2 * 10) + 1000);
                    return;
                }
            }
            case 43: {
                // The first byte goes into the top 8 bits of parameters 149 and 152 and is also
                // sent alone to 150. A 0xFFFF word in 149 becomes 0.
                int value1f = (frame[offset + 2] & 255) << 24;
                int value2f = ((frame[offset + 3] & 255) << 8) | (frame[offset + 4] & 255);
                CanbusFactory.sendParam(149, ((value2f == 65535) ? 0 : value2f) | value1f);
                CanbusFactory.sendParam(150, frame[offset + 2] & 255);
                CanbusFactory.sendParam(152, value1f | (((frame[offset + 5] & 255) << 8) | (frame[offset + 6] & 255)));
                CanbusFactory.sendParam(151, (frame[offset + 8] & 255) | ((frame[offset + 7] & 255) << 8));
                return;
            }
            case 48:
                // Bytes after the id and length become the display name, decoded with the platform
                // default charset. For the 0x2E framing limit - 2 is the data length.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, limit - 2));
                return;
            case 49: {
                CanbusFactory.sendParam(128, (frame[offset + 2] >> 4) & 15);
                int id129 = (frame[offset + 2] >> 0) & 15;
                // When zone is 1 the value is mirrored, so 3 becomes 11.
                CanbusFactory.sendParam(129, zoneValue == 1 ? 14 - id129 : id129);
                CanbusFactory.sendParam(130, (frame[offset + 3] >> 4) & 15);
                CanbusFactory.sendParam(131, (frame[offset + 3] >> 0) & 15);
                CanbusFactory.sendParam(132, (frame[offset + 4] >> 4) & 15);
                CanbusFactory.sendParam(133, (frame[offset + 4] >> 0) & 15);
                CanbusFactory.sendParam(134, (frame[offset + 5] >> 0) & 255);
                CanbusFactory.sendParam(135, (frame[offset + 6] >> 0) & 1);
                CanbusFactory.sendParam(146, (frame[offset + 6] >> 4) & 3);
                return;
            }
            case 50: {
                byte status = frame[offset + 2];
                // Bit 0 sets steerEnabled and sends flag byte 1. Bit 3 becomes sourceState, which
                // also drives parameter 1013.
                int enabled = status & 1;
                int power = enabled >> 6;
                if (enabled != 0) {
                    if (power == 0) {
                        sendFlagByte(1);
                    }
                    this.steerEnabled = true;
                } else {
                    this.steerEnabled = false;
                }
                int src = (status & 8) == 0 ? 0 : 1;
                sourceState = src;
                CanbusFactory.sendParam(1013, src);
                // While lescState is 0, turning the source on brings the primary page forward
                // unless it is already current, and marks a pending restore. Turning it off sends
                // key 6 only when that restore is pending and the page is current.
                if (DataState.lescState == 0) {
                    if (this.soundState != sourceState) {
                        this.soundState = sourceState;
                        if (sourceState == 1) {
                            if (!AppLauncher.isCurrentPageTop()) {
                                this.pendingRestore = true;
                                AppLauncher.launchPrimary();
                            }
                        } else if (sourceState == 0) {
                            if (this.pendingRestore && AppLauncher.isCurrentPageTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                            this.pendingRestore = false;
                        }
                    }
                    return;
                }
                // When lescState is nonzero and 360 cameras are off, 10879431 shows or refreshes
                // the right camera. All other types pass sourceState to setArmBackCar.
                if (!CanbusFactory.isCamera360Enabled()) {
                    if (CanBusState.lastSource == 10879431) {
                        if (this.soundState != sourceState) {
                            this.soundState = sourceState;
                            if (sourceState == 1) {
                                if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (sourceState == 0 && AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                                CanbusFactory.refreshRightCamera();
                            }
                        }
                    } else if (sourceState != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                return;
            }
            case 53:
                CanbusFactory.sendSteerAngleSigned12(frame[offset + 3], frame[offset + 2], false, 380);
                return;
            case 85: {
                // Only source 6619590 uses this layout. Bit 7 of byte 5 is a unit flag that also
                // selects the temperature formula below.
                if (CanBusState.lastSource != 6619590) {
                    return;
                }
                CanbusFactory.sendParam(37, (frame[offset + 5] >> 7) & 1);
                int direction = (frame[offset + 5] >> 7) & 1;
                int value1g = frame[offset + 2] & 255;
                int value2g = frame[offset + 3] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value1g = frame[offset + 3] & 255;
                    value2g = frame[offset + 2] & 255;
                }
                // 16 and 80 become -2 and -3. With the flag set, 34..54 gives v*10 + 310 (34→650).
                // Without it, 32..64 gives v*5 (32→160). Out-of-range values give -1.
                if (value1g == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (value1g == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else if (direction == 1) {
                    if (value1g >= 34 && value1g <= 54) {
                        CanbusFactory.sendParam(27, (value1g * 10) + 310);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                } else if (value1g >= 32 && value1g <= 64) {
                    CanbusFactory.sendParam(27, value1g * 5);
                } else {
                    CanbusFactory.sendParam(27, -1);
                }
                if (value2g == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (value2g == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else if (direction == 1) {
                    if (value2g >= 34 && value2g <= 54) {
                        CanbusFactory.sendParam(28, (value2g * 10) + 310);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                } else if (value2g >= 32 && value2g <= 64) {
                    CanbusFactory.sendParam(28, value2g * 5);
                } else {
                    CanbusFactory.sendParam(28, -1);
                }
                CanbusFactory.sendParam(21, frame[offset + 4] & 15);
                int valueN = 0;
                int valueO = 0;
                int valueP = 0;
                // The high nibble of byte 4 is a mode code expanded into three flags. Codes 0 and
                // 8 to 15 clear all three.
                switch ((frame[offset + 4] >> 4) & 15) {
                    case 1:
                        valueN = 0;
                        valueO = 1;
                        valueP = 0;
                        break;
                    case 2:
                        valueN = 0;
                        valueO = 1;
                        valueP = 1;
                        break;
                    case 3:
                        valueN = 0;
                        valueO = 0;
                        valueP = 1;
                        break;
                    case 4:
                        valueN = 1;
                        valueO = 0;
                        valueP = 1;
                        break;
                    case 5:
                        valueN = 1;
                        valueO = 1;
                        valueP = 0;
                        break;
                    case 6:
                        valueN = 1;
                        valueO = 0;
                        valueP = 0;
                        break;
                    case 7:
                        valueN = 1;
                        valueO = 1;
                        valueP = 1;
                        break;
                }
                CanbusFactory.sendParam(18, valueN);
                CanbusFactory.sendParam(19, valueO);
                CanbusFactory.sendParam(20, valueP);
                CanbusFactory.sendParam(67, (frame[offset + 5] >> 2) & 1);
                CanbusFactory.sendParam(17, (frame[offset + 5] >> 3) & 1);
                CanbusFactory.sendParam(13, (frame[offset + 6] >> 0) & 1);
                CanbusFactory.sendParam(11, (frame[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(62, (frame[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(12, (frame[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(16, (frame[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(15, (frame[offset + 6] >> 7) & 1);
                int temp3 = frame[offset + 7] & 255;
                // 0 and 255 give level 0. Other values give v*10 + 600, so 40 becomes 1000.
                if (temp3 != 0 && temp3 != 255) {
                    MainControl.setTempLevel((temp3 * 10) + 600);
                    return;
                }
                MainControl.setTempLevel(0);
                return;
            }
            case 86:
                // Frames 86 and 87 are decoded only for source 6619590 and are ignored for every
                // other type.
                if (CanBusState.lastSource == 6619590) {
                    CanbusFactory.sendParam(71, (frame[offset + 6] >> 1) & 1);
                    CanbusFactory.sendParam(66, (frame[offset + 6] >> 2) & 1);
                    CanbusFactory.sendParam(52, (frame[offset + 6] >> 3) & 1);
                }
                return;
            case 87:
                if (CanBusState.lastSource == 6619590) {
                    CanbusFactory.sendParam(29, (frame[offset + 2] >> 4) & 3);
                    CanbusFactory.sendParam(30, (frame[offset + 2] >> 0) & 3);
                    CanbusFactory.sendParam(31, (frame[offset + 2] >> 6) & 3);
                    CanbusFactory.sendParam(32, (frame[offset + 2] >> 2) & 3);
                    CanbusFactory.sendParam(49, (frame[offset + 5] >> 0) & 1);
                    CanbusFactory.sendParam(50, (frame[offset + 5] >> 1) & 1);
                }
                return;
            case 98: {
                int status = frame[offset + 2];
                // Acts only when the status changes. Any status other than 3 brings up the car UI
                // entry package if the car UI is not on top.
                if (this.lastStatus != status) {
                    this.lastStatus = status;
                    if (status != 3 && !AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                        AppLauncher.launchPackage(AppConfig.carUiEntryPackage);
                    }
                }
                return;
            }
            case 100: {
                byte codeState = frame[offset + 3];
                // Same press/release lookup as frame 32, but on keyMapB with pageIndex as the held
                // row.
                this.lastCode = frame[offset + 2] & 255;
                int index3 = 0;
                while (index3 < this.keyMapB.length) {
                    if (this.lastCode == this.keyMapB[index3][0]) {
                        if (this.lastCode != 0) {
                            this.pageIndex = index3;
                        }
                        break;
                    }
                    index3++;
                }
                int[][] keysB = this.keyMapB;
                if ((codeState & 255) != 0) {
                    if (index3 < keysB.length) {
                        CanbusKeys.sendKey(keysB[index3][1], 0);
                    }
                    return;
                }
                int i5 = this.pageIndex;
                if (i5 < keysB.length && i5 != 255) {
                    CanbusKeys.sendKey(keysB[i5][1], 1);
                }
                this.pageIndex = 255;
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes every registration made in onInit and by initRunnable. Each step runs whether or
        // not that registration happened for the current source type.
        this.prefs.unregister();
        CanbusKeys.removeTask(this.lescRunnable);
        CanbusFactory.removeFromQueueJ(this.timeRunnable);
        ChannelTable.channelA.unregister(this.carTypeRunnable);
        CanbusKeys.cancelTask(this.pollRunnable);
        ChannelTable.EventBus.unregister(this.initRunnable);
        EqChannels.timerT.unregister(this.naviRunnable);
        BtNotifiers.phoneStateNotifier.unregister(this.cameraRunnable);
        ChannelTable.channelG.unregister(this.g4Runnable);
        ChannelTable.channelZ.unregister(this.soundRunnable);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        // The hide request is sent unconditionally, so the screen button is hidden even for types
        // that never showed it.
        Intent intent = new Intent("android.fyt.screenbutton.CanbusHide");
        intent.setPackage("com.fyt.screenbutton");
        App.getInstance().startService(intent);
    }

    @Override
    public void onBytes(byte[] data) {
        if (data != null) {
            SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(data, 0, data.length));
            int carType = CanBusState.lastSource;
            if (carType == 4063687 || carType == 4129223 || carType == 4719047) {
                // For the 0x5A 0xA5 types, widgets get each byte as 0..255. The final byte is not
                // copied, so the last array slot stays 0.
                int[] intArr = new int[data.length];
                int last = data.length - 1;
                for (int i = 0; i < last; i++) {
                    intArr[i] = data[i] & 255;
                }
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 1052, intArr);
            }
        }
        int carType2 = CanBusState.lastSource;
        if (carType2 != 4129223 && carType2 != 4063687 && carType2 != 4719047) {
            // Frames start with 0x2E, then id, length and data; the checksum is the inverted byte sum
            if (data != null && data.length > 0) {
                // When a chunk would overflow the buffer, all buffered bytes and any half-read
                // frame are discarded rather than shifted.
                if (this.bufferLength + data.length > 1024) {
                    this.bufferLength = 0;
                    this.parseStart = 0;
                    this.frameEnd = 0;
                }
                System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
                this.bufferLength += data.length;
                // A nonzero frameEnd holds the end of a frame left incomplete by an earlier call.
                // After compaction that frame starts at index 0, so the checksum is summed from
                // index 1.
                if (this.frameEnd != 0) {
                    if (this.frameEnd >= this.bufferLength) {
                        return;
                    }
                    byte checksum = this.buffer[1];
                    for (int i = 2; i < this.frameEnd; i++) {
                        checksum += this.buffer[i];
                    }
                    if ((byte) (checksum ^ 0xFF) == this.buffer[this.frameEnd]) {
                        onParseFrame(this.buffer, 1, this.frameEnd - 1);
                        AppState.routeQueue.send(new byte[]{-1});
                        this.parseStart = this.frameEnd + 1;
                    } else {
                        // On a mismatch, scanning restarts at index 1, one byte past the rejected
                        // header.
                        this.parseStart = 1;
                    }
                    this.frameEnd = 0;
                }
                // Stopping two bytes before the end keeps buffer[start + 2], the length byte,
                // readable.
                int endBound = this.bufferLength - 2;
                int start;
                while (true) {
                    start = this.parseStart;
                    if (start >= endBound) {
                        break;
                    }
                    if (this.buffer[start] == 46) {
                        // The checksum index is length + start + 3. For 2E 24 02 05 01 D3 at start
                        // 0, frameEnd = 5; 0x24 + 0x02 + 0x05 + 0x01 = 0x2C and 0x2C ^ 0xFF = 0xD3
                        // matches.
                        this.frameEnd = (this.buffer[start + 2] & 0xFF) + (start + 3);
                        if (this.frameEnd >= this.bufferLength) {
                            // Incomplete frame: keep its end relative to the frame start
                            this.frameEnd -= start;
                            break;
                        }
                        byte checksum2 = this.buffer[start + 1];
                        for (int i = start + 2; i < this.frameEnd; i++) {
                            checksum2 += this.buffer[i];
                        }
                        if ((byte) (checksum2 ^ 0xFF) == this.buffer[this.frameEnd]) {
                            onParseFrame(this.buffer, start + 1, this.frameEnd - start - 1);
                            AppState.routeQueue.send(new byte[]{-1});
                            // parseStart moves to the checksum byte and the ++ below moves past
                            // it. A mismatch adds one here and one below, skipping two bytes.
                            this.parseStart = this.frameEnd;
                        } else {
                            this.parseStart++;
                        }
                        this.frameEnd = 0;
                    }
                    this.parseStart++;
                }
                // Bytes before start have been used or rejected, so they are shifted out. An
                // incomplete frame's header lands at index 0, which is what the relative frameEnd
                // expects.
                if (start != 0) {
                    this.bufferLength -= start;
                    if (this.bufferLength != 0) {
                        System.arraycopy(this.buffer, start, this.buffer, 0, this.bufferLength);
                    }
                    this.parseStart = 0;
                }
                return;
            }
            // An empty or null read pauses the reading thread 100 ms before returning.
            SystemController.sleepQuietly(100L);
            return;
        }
        // Frames start with 0x5A 0xA5, then length and data; the checksum is the byte sum minus one
        if (data != null && data.length > 0) {
            if (this.bufferLength + data.length > 1024) {
                this.bufferLength = 0;
                this.parseStart = 0;
                this.frameEnd = 0;
            }
            System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
            this.bufferLength += data.length;
            if (this.frameEnd != 0) {
                if (this.frameEnd >= this.bufferLength) {
                    return;
                }
                // The pending frame starts at index 0, so index 2 is its length byte and the sum
                // runs from there up to the checksum.
                byte checksum3 = this.buffer[2];
                for (int i = 3; i < this.frameEnd; i++) {
                    checksum3 += this.buffer[i];
                }
                if ((byte) (checksum3 - 1 & 0xFF) == this.buffer[this.frameEnd]) {
                    onParseFrame(this.buffer, 2, this.buffer[2] & 0xFF);
                    this.parseStart = this.frameEnd + 1;
                } else {
                    // A bad checksum resumes at index 2, past the two header bytes.
                    this.parseStart = 2;
                }
                this.frameEnd = 0;
            }
            // The bound stays three bytes short so that buffer[start2 + 2] can be read.
            int endBound2 = this.bufferLength - 3;
            int start2;
            while (true) {
                start2 = this.parseStart;
                if (start2 >= endBound2) {
                    break;
                }
                if (this.buffer[start2] == 90 && this.buffer[start2 + 1] == -91) {
                    if (this.frameEnd <= 512) {
                        // The checksum index is length + start + 4. For 5A A5 02 31 10 20 at start
                        // 0, frameEnd = 6; 0x02 + 0x31 + 0x10 + 0x20 = 0x63, minus 1 gives 0x62 as
                        // the expected byte.
                        this.frameEnd = (this.buffer[start2 + 2] & 0xFF) + start2 + 4;
                        if (this.frameEnd >= this.bufferLength) {
                            this.frameEnd -= start2;
                            break;
                        }
                        int checksum4 = this.buffer[start2 + 2];
                        for (int i = start2 + 3; i < this.frameEnd; i++) {
                            checksum4 = (byte) (checksum4 + this.buffer[i]);
                        }
                        checksum4--;
                        if ((byte) (checksum4 & 0xFF) == this.buffer[this.frameEnd]) {
                            // The frame is passed from its length byte, so onParseFrame finds the
                            // id at offset + 1. This path sends no routeQueue message.
                            onParseFrame(this.buffer, start2 + 2, this.buffer[start2 + 2] & 0xFF);
                            this.parseStart = this.frameEnd;
                        } else {
                            this.parseStart++;
                        }
                        this.frameEnd = 0;
                    } else {
                        this.frameEnd = 0;
                    }
                }
                this.parseStart++;
            }
            if (start2 != 0) {
                this.bufferLength -= start2;
                if (this.bufferLength != 0) {
                    System.arraycopy(this.buffer, start2, this.buffer, 0, this.bufferLength);
                }
                this.parseStart = 0;
            }
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int data, int mask) {
        // Ids 0 to 163 are answered with the stored slot value, which covers the highest parameter
        // sent through sendParam from the setters (163). Other ids get no reply.
        if (data >= 0 && data < 164) {
            ModuleCallbackList.sendInts(request, data, CanBusState.slotValues[data]);
        }
    }

    @Override
    public ModuleData queryState(int opcode, int[] intData, float[] floatData, String[] strData) {
        return null;
    }

    public final int mapTempLevel(int value) {
        // Raw levels 1 to 4 map to 0, 3, 6 and 9, three steps apart. 0 and any unlisted value give
        // 15.
        int result = 15;
        switch (value) {
            case 0:
                result = 15;
                break;
            case 1:
                result = 0;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = 6;
                break;
            case 4:
                result = 9;
                break;
        }
        return result;
    }

    /**
     * Starts at -1, so the first sendAirCommand uses 0 and the marker 0x22. Later calls alternate
     * 0xCC, 0x22 and so on.
     */
    public int toggleState = -1;

    public final void sendAirCommand(int value) {
        toggleState = (toggleState + 1) % 2;

        // The trailing zero is the checksum slot. With value 1 and marker 0x22 the non-special
        // checksum is 0xA5.
        byte[] msg = new byte[]{
            0x2E,
            0x33,
            0x04,
            (byte) value,
            (byte) (toggleState == 0 ? 0x22 : 0xCC),
            0x00,
            0x00,
            0x00
        };

        sendPacket(msg);
    }

    public final void updateSoundState(boolean on) {
        // With ACC off the request is dropped and soundOn is unchanged, so the same call made
        // after ACC returns still applies.
        if (DataState.accOn == 0) {
            return;
        }
        SystemServices.getLogger().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + soundOn);
        if (soundOn == on) {
            return;
        }
        soundOn = on;
        SystemServices.getLogger().log(LogType.CANBUS, "SoundChangeTo 222222=== " + soundOn);
        // Same platform-to-output choice as initRunnable: 6521 uses the dedicated call, and the
        // others use IO 13, 14 or 5 set to 1 or 0.
        String platform = SystemProperties.get("ro.fyt.platform", "");
        if ("6521".equals(platform)) {
            if (on) {
                ToolsJni.cmd_31_fan_en(1);
            } else {
                ToolsJni.cmd_31_fan_en(0);
            }
        } else if (!"6316".equals(platform) && !"6312".equals(platform)) {
            if (!"6315".equals(platform) && !"6318".equals(platform)) {
                if (on) {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
            } else if (on) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            }
        } else if (on) {
            ToolsJni.cmd_251_Normal_Io_Set(13, 1);
        } else {
            ToolsJni.cmd_251_Normal_Io_Set(13, 0);
        }
    }

    /**
     * Registered only for five source types in onInit. On its matching action it sends sub-id 96
     * value 0, and it logs rather than rethrows any exception.
     */
    public class CanbusReceiver extends BroadcastReceiver {
        public CanbusReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("".equals(intent.getAction())) {
                try {
                    SerialDeviceSetup.sendMcuData(227, 132, 2, 96, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each run with lescState 0 first counts down. After a change sets countdown to 5, runs one to
     * six take it to -1, and from the seventh run on the handler acts on soundState.
     */
    public Runnable lescRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataState.lescState == 0) {
                if (CanbusHandler8.this.countdown >= 0) {
                    CanbusHandler8.this.countdown = CanbusHandler8.this.countdown - 1;
                } else if (CanbusHandler8.this.soundState == 1) {
                    // While the source is on and the primary page is not current, the video-ignore
                    // property is set. The page is then brought forward, the current volume saved
                    // and a scaled volume applied.
                    if (!AppLauncher.isCurrentPageTop()) {
                        SystemProperties.set("persist.lesc.video.ignore", "true");
                        SystemController.sleepQuietly(50L);
                        CanbusHandler8.this.pendingRestore = true;
                        AppLauncher.launchPrimary();
                        // When xPosition is 0, the volume is channelCount * rangeScale / spanLimit
                        // with 0.5 added before truncation. Otherwise 0 is applied.
                        int scaled = (int) (EqState.xPosition == 0 ? EqState.channelCount * EqState.rangeScale / EqState.spanLimit + 0.5F : 0.0F);
                        CanbusHandler8.this.savedValue = EqState.channelCount;
                        SoundManager.applyVolumeToAudio(scaled);
                    }
                } else if (CanbusHandler8.this.soundState == 0 && CanbusHandler8.this.pendingRestore && AppLauncher.isCurrentPageTop()) {
                    SystemProperties.set("persist.lesc.video.ignore", "false");
                    SystemController.sleepQuietly(50L);
                    CanbusKeys.sendKey(6, 0);
                    CanbusKeys.sendKey(6, 1);
                    SoundManager.applyVolumeToAudio(CanbusHandler8.this.savedValue);
                }
            }
            // While the four-camera app is on top or its show property is true, sub-id 53 value 0
            // is sent on every run.
            if (AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                SerialDeviceSetup.sendMcuData(227, 144, 2, 53, 0);
            }
        }
    };
    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the current local time to the MCU on each run of the time queue.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Hours above 12 become 1 to 12, so 13 becomes 1 and 23 becomes 11. 0 and 12 are sent
            // unchanged.
            if (hour > 12) {
                hour = (byte) (hour - 12);
            }
            SerialDeviceSetup.sendMcuData(227, 133, 6, 0, 0, 0, hour, minute, 0);
            int carType = CanBusState.lastSource;
            if (carType == 4063687 || carType == 4129223 || carType == 4719047) {
                CanbusHandler8.sendPacket(new byte[]{});
            }
        }
    };
}
