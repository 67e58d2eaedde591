/*
 * Adapts a climate and key panel on a vehicle bus to the app. Incoming frames reach parseFrame,
 * which switches on the byte after the offset. It publishes decoded bits and bytes through
 * CanbusFactory.sendParam and widget dispatch, and it turns reported panel codes into BusSender
 * key presses. Outgoing requests arrive through onSwitchCommand and handleCommand and leave as
 * CommandSender.send frames. Many of these first read CanBusState.slotValues, so a press is sent
 * only when the stored state differs from the one requested. onInit registers the runnable tasks
 * and onRelease unregisters them. The fields carry press, fan and volume state from one frame to
 * the next.
 */
package app.canbus;

import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.audio.AudioChannels;
import app.canlib.BusBuffer;
import app.canlib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.core.AppConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.mode.ModeState;
import app.service.AppUtils;
import app.service.CanProtocol;
import app.util.HexFormatter;
import app.settings.AirControl;
import app.settings.EventBus;
import app.settings.MainController;
import app.settings.SourceState;
import app.sound.SoundManager;
import app.sound.VolumeState;

import com.valdetra.jni.ToolsJni;

import protocol.CommandSender;
import protocol.ControlKeys;

import util.log.LogType;

/**
 * The instance fields are shared between parseFrame, onSwitchCommand and the runnables below, so a
 * change to one handler's bookkeeping can alter what another one sends.
 */
public class CanbusAirModule extends BaseModule {
    /**
     * Used only in the default source branch of the 0x31 handler. When this class is the top
     * activity, key 6 is sent instead of key 62.
     */
    private static final String PKG_AIR = "com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP";

    /**
     * Counts down the runs of stepTask. resetTask sets it to 7, and stepTask sets it back to 7
     * when it cancels itself.
     */
    public int countdown;
    /**
     * Last code read from byte 2 of a 0x21 frame, looked up in keyMapB.
     */
    public int fanCode;
    /**
     * Front fan level last reported by a 0x22 frame with sub-byte 1. The next report is compared
     * against it to work out how many step keys to send. resetTask zeroes it.
     */
    public int frontFan;
    /**
     * Index into keyMapA of the last nonzero code found in a 0x11 frame. A release frame uses it
     * to know which key to release and then sets it to 0xFF, meaning none pending. The constructor
     * leaves it at Java's default of 0.
     */
    public int hIndex;
    /**
     * High nibble of byte 2 from the last 0x76 frame. The volume logic acts only when this nibble
     * changes.
     */
    public int lastSyncBits;
    /**
     * Index into keyMapB of the code whose press is waiting for a release. 0xFF (the constructor's
     * 255) means none is pending.
     */
    public int pendingIndex;
    /**
     * Rear fan counterpart of frontFan, driven by 0x22 frames with sub-byte 2.
     */
    public int rearFan;
    /**
     * True while the 0x76 handler has forced the volume down to 5. A later zero nibble then
     * restores savedSpeed only if this is set.
     */
    public boolean speedLimitActive;
    public int tempCount;
    /**
     * Each row is {code reported in a 0x21 frame, key passed to BusSender.sendKey}. It is searched
     * linearly, and the first match wins.
     */
    public int[][] keyMapB;
    /**
     * Raw airflow mode byte from the last 0x31 frame. Command 59 reads it to skip sending a mode
     * the panel already reports.
     */
    public int airflowMode;
    /**
     * Last key code read from byte 4 of a 0x11 frame.
     */
    public int code;
    /**
     * Bit 6 of byte 4 from the last 0x61 frame. Only its transitions change the volume.
     */
    public int lastAcBit;
    /**
     * Holds VolumeState.channelCount as captured before the 0x76 or 0x61 handler changes the
     * volume. It is later passed back to SoundManager.applyVolumeToAudio.
     */
    public int savedSpeed;
    public int pendingKey;
    /**
     * Each row is {code reported in a 0x11 frame, key passed to BusSender.sendKey}. It is searched
     * linearly in the same way as keyMapB.
     */
    public int[][] keyMapA;
    /**
     * Bit 7 of byte 6 from the last 0x61 frame. Only a 0-to-1 change of this bit can open the
     * settings activity with value 2.
     */
    public int lastRecirc;

    /**
     * Fills the shared module settings, decides the landscape flag, and registers the tasks that
     * onRelease later removes. Key tasks are registered for one source only, but onRelease
     * unregisters them in every case.
     */
    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.mode = 1;
        cfg.level = 1;
        cfg.flag = 0;
        cfg.option = 1;
        cfg.landscapeFlag = 1;
        // Configuration.ORIENTATION_PORTRAIT is 1, so a portrait display clears landscapeFlag
        // regardless of source.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeFlag = 0;
        }

        // These source codes force landscapeFlag to 0 even in landscape, overriding the
        // orientation check above.
        int source = CanBusState.lastSource;
        switch (source) {
            case 197052:
            case 328126:
            case 393662:
            case 917950:
            case 1180092:
            case 1245628:
            case 1311164:
            case 1900988:
            case 2752956:
            case 3080636:
                this.settings.landscapeFlag = 0;
                break;
            default:
                break;
        }

        // Only this source wires the secondary audio channel to airKeyTask and the level key to
        // airOnTask.
        if (source == 2752956) {
            AudioChannels.secondaryChannel.register(airKeyTask, 0);
            ControlKeys.levelKey.register(airOnTask, 0);
        }

        // resetTask starts stepTask on each event from this queue, and clockSyncTask goes on the
        // factory queue. Both are undone in onRelease.
        EventBus.eventQueue.register(resetTask, 1);
        CanbusFactory.addToQueueJ(clockSyncTask);

        // In decimal these are 33 to 39, 41 to 50, 55, 56, 59 and 68, the same numbers
        // onSwitchCommand switches on. 42 and 56 have no case there and fall to its default.
        this.settings.commandCodes = new int[]{0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x37, 0x38, 0x3B, 0x44};
    }

    /**
     * stepTask is cancelled here as well, because resetTask may have left it repeating.
     */
    @Override
    public void onRelease() {
        EventBus.eventQueue.unregister(resetTask);
        BusSender.cancelRepeat(stepTask);
        CanbusFactory.removeFromQueueJ(clockSyncTask);
        AudioChannels.secondaryChannel.unregister(airKeyTask);
        ControlKeys.levelKey.unregister(airOnTask);
    }

    /**
     * Answers every query with null; this module keeps no state to report through this path.
     */
    @Override
    public CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * mask is used as an index into slotValues, so it must lie in 0 to 0x9E (158). This range
     * covers the highest slot the 0x62 handler writes. value is not used.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer buf, int mask, int value) {
        if (mask >= 0 && mask < 0x9F) {
            CanProtocol.sendInts(buf, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * Maps app commands to bus frames. The (byte) casts keep only the low 8 bits, so 300 goes out
     * as 44.
     */
    @Override
    public void handleCommand(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            // Writes two caller bytes into subcommand 111 and pads the remaining two with 255.
            // Command 68 uses the same layout.
            case 0:
                CommandSender.send(227, 4, 111, (byte) ints[0], (byte) ints[1], 255, 255);
                break;
            case 1:
                CommandSender.send(227, 2, 61, (byte) ints[0], (byte) ints[1]);
                break;
            case 2:
                CommandSender.send(227, 3, 106, 5, 1, ints[0]);
                break;
            // Subcommand 1 presses key 6 when the named climate screen is already on top and key
            // 62 otherwise. Subcommands 25 and 26 repeat commands 0 and 2 but read from ints[1]
            // onward, because ints[0] holds the subcommand.
            case 1040: {
                SystemServices.getLogger().log(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + HexFormatter.format(ints, 0, ints.length));
                int sub = ints[0];
                if (sub == 1) {
                    switch (CanBusState.lastSource) {
                        case 197052:
                        case 393662:
                        case 917950:
                        case 1180092:
                        case 1245628:
                        case 1311164:
                        case 1900988:
                        case 3080636:
                            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                // A 0 followed by a 1 makes a full press. The frame handlers send
                                // 0 while the bus reports a key held and 1 when it reports it let
                                // go.
                                BusSender.sendKey(62, 0);
                                BusSender.sendKey(62, 1);
                            } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (sub == 25) {
                    CommandSender.send(227, 4, 111, ints[1], ints[2], ints[3], ints[4]);
                } else if (sub == 26) {
                    CommandSender.send(227, 3, 106, 5, 1, ints[1]);
                }
                break;
            }
            // While the named screen without the _HP suffix is on top, slot 120 is forced to 0 and
            // ints[0] is ignored. Command 6 does the same for slot 121.
            case 5:
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                    CanbusFactory.sendParam(120, 0);
                    break;
                }
                CanbusFactory.sendParam(120, ints[0]);
                break;
            case 6:
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                    CanbusFactory.sendParam(121, 0);
                    break;
                }
                CanbusFactory.sendParam(121, ints[0]);
                break;
            case 7:
                CanbusFactory.sendParam(122, ints[0]);
                break;
            case 8:
                CanbusFactory.sendParam(123, ints[0]);
                break;
            // Sub 1 broadcasts an intent action, sub 2 toggles the overlay dialog depending on
            // whether it is showing, and sub 3 presses key 55. Any other sub value does nothing.
            case 9: {
                int sub = ints[0];
                if (sub == 1) {
                    AppUtils.sendAction("com.android.launcher14.ShowAllApp");
                    SystemServices.getLogger().log(LogType.CANBUS, " Rcv cmd com.android.launcher14.ShowAllApp");
                } else if (sub == 2) {
                    if (!SystemServices.getOverlayDialog().isShowing()) {
                        SystemServices.getOverlayDialog().show();
                    } else {
                        SystemServices.getOverlayDialog().hide();
                    }
                } else if (sub == 3) {
                    BusSender.sendKey(55, 0);
                    BusSender.sendKey(55, 1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches on data[offset + 1] as a signed byte, so -19 is 0xED and -16 is 0xF0. Each case
     * reads fixed positions from offset and assumes the frame is long enough to hold them.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int count) {
        byte b1 = data[offset + 1];
        switch (b1) {
            case -19: {
                // Each of slots 106 to 109 gets the sum of two unsigned bytes five positions
                // apart. For example, byte 4 = 10 and byte 9 = 5 publish 15. The 0x48 case writes
                // the same slots from single bytes.
                CanbusFactory.sendParam(106, (data[offset + 4] & 0xFF) + (data[offset + 9] & 0xFF));
                CanbusFactory.sendParam(107, (data[offset + 5] & 0xFF) + (data[offset + 10] & 0xFF));
                CanbusFactory.sendParam(108, (data[offset + 6] & 0xFF) + (data[offset + 11] & 0xFF));
                CanbusFactory.sendParam(109, (data[offset + 7] & 0xFF) + (data[offset + 12] & 0xFF));
                CanbusFactory.sendParam(110, data[offset + 14] & 0xFF);
                CanbusFactory.sendParam(111, data[offset + 15] & 0xFF);
                CanbusFactory.sendParam(112, data[offset + 16] & 0xFF);
                CanbusFactory.sendParam(113, data[offset + 17] & 0xFF);
                break;
            }
            case -16: {
                // Everything after the two header bytes becomes text, decoded with the platform
                // default charset. count is taken as the frame length measured from offset.
                String str = new String(data, offset + 2, count - 2);
                CanbusFactory.sendStringParam(str);
                break;
            }
            case 0x1A: {
                // Reads a big-endian 16-bit value from bytes 5 and 6 and divides it by 10 with
                // integer division. 0x03 0xE8 is 1000, which gives 100.
                int speed = (data[offset + 5] << 8 & 0xFF00 | data[offset + 6] & 0xFF) / 10;
                CanProtocol[] slots = CanBusState.widgetSlots;
                CanProtocol.dispatchAll(slots, 1031, new int[]{speed}, null, null);
                CanProtocol.dispatchAll(slots, 1049, new int[]{1, speed}, null, null);
                // Byte 9 is passed before byte 8.
                CanbusFactory.sendFlagSteer(data[offset + 9] & 0xFF, 0xFF & data[offset + 8], true, 700);
                int d4 = offset + 4;
                // Bits 0, 1 and 2 of byte 4 are passed as three separate 0/1 values.
                CanbusState.handleButtons(data[d4] >> 0 & 1, data[d4] >> 1 & 1, data[d4] >> 2 & 1);
                byte b8 = data[offset + 3];
                // With reverseFlag set, bits 7 and 6 change places between slots 1 and 2. The & 1
                // after the shift still gives the right bit for negative bytes, because sign
                // extension only fills the bits it masks off.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(2, (b8 >> 7) & 1);
                    CanbusFactory.sendParam(1, (b8 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b8 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b8 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b8 >> 5) & 1);
                CanbusFactory.sendParam(4, (b8 >> 4) & 1);
                CanbusFactory.sendParam(5, (b8 >> 3) & 1);
                CanbusFactory.sendParam(0, (b8 >> 2) & 1);
                break;
            }
            // Zones 1 to 4 use encodeBrightness for source 1835452 and encodeHeatMode for every
            // other source. Zones 5 to 8 always use encodeHeatMode.
            case 0x41: {
                if (CanBusState.lastSource != 1835452) {
                    AirControl.setZone1Temp(CanbusState.encodeHeatMode(data[offset + 2] & 0xFF));
                    AirControl.setZone2Temp(CanbusState.encodeHeatMode(data[offset + 3] & 0xFF));
                    AirControl.setZone3Temp(CanbusState.encodeHeatMode(data[offset + 4] & 0xFF));
                    AirControl.setZone4Temp(CanbusState.encodeHeatMode(data[offset + 5] & 0xFF));
                } else {
                    AirControl.setZone1Temp(CanbusState.encodeBrightness(data[offset + 2] & 0xFF));
                    AirControl.setZone2Temp(CanbusState.encodeBrightness(data[offset + 3] & 0xFF));
                    AirControl.setZone3Temp(CanbusState.encodeBrightness(data[offset + 4] & 0xFF));
                    AirControl.setZone4Temp(CanbusState.encodeBrightness(data[offset + 5] & 0xFF));
                }
                AirControl.setZone5Temp(CanbusState.encodeHeatMode(data[offset + 6] & 0xFF));
                AirControl.setZone6Temp(CanbusState.encodeHeatMode(data[offset + 7] & 0xFF));
                AirControl.setZone7Temp(CanbusState.encodeHeatMode(data[offset + 8] & 0xFF));
                AirControl.setZone8Temp(CanbusState.encodeHeatMode(data[offset + 9] & 0xFF));
                break;
            }
            // Writes the same slots as the -19 case, but here each value comes from a single byte
            // with no summing.
            case 0x48: {
                CanbusFactory.sendParam(110, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(111, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(112, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(113, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(106, data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(107, data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(108, data[offset + 8] & 0xFF);
                CanbusFactory.sendParam(109, data[offset + 9] & 0xFF);
                break;
            }
            case 0x76: {
                int p2 = offset + 2;
                // Acts only on a change of the high nibble. When a nonzero nibble arrives and the
                // volume is above 5 with loopIndex 0, the volume is saved and lowered to 5. A
                // later zero nibble restores it. For example, channelCount 12 and a nibble going
                // from 0 to 3 saves 12 and applies 5; the nibble going from 3 to 0 applies 12.
                if (lastSyncBits != ((data[p2] >> 4) & 0xF)) {
                    if (((data[p2] >> 4) & 0xF) != 0) {
                        if (VolumeState.channelCount > 5 &&
                                VolumeState.loopIndex == 0) {
                            speedLimitActive = true;
                            savedSpeed = VolumeState.channelCount;
                            SoundManager.applyVolumeToAudio(5);
                        } else {
                            savedSpeed = VolumeState.channelCount;
                        }
                    } else {
                        if (speedLimitActive) {
                            SoundManager.applyVolumeToAudio(savedSpeed);
                        }
                        speedLimitActive = false;
                    }
                    lastSyncBits = ((data[p2] >> 4) & 0xF);
                }
                // Sends bits 5 and 6 of byte 3 as a 0 to 3 value, tagged 24, to the widgets.
                int[] t16 = new int[]{24, (data[offset + 3] >> 5) & 3};
                CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, t16, null, null);
                break;
            }
            // Press frames (nonzero byte 3) press the mapped key and record it in pendingIndex. A
            // release frame releases pendingIndex, whatever code it carries. For example, code 43
            // pressed finds row 2 and sends key 5 with 0; a following frame with byte 3 = 0 sends
            // key 5 with 1 and clears pendingIndex.
            case 0x21: {
                if (CanBusState.isEnabled()) {
                    this.fanCode = data[offset + 2] & 0xFF;
                    byte fval = data[offset + 3];
                    int fi = 0;
                    // fi ends equal to keyMapB.length when the code is not in the table, and every
                    // later use checks that bound. Code 0 is never stored as pending.
                    while (fi < this.keyMapB.length && this.fanCode != this.keyMapB[fi][0]) {
                        ++fi;
                    }
                    if (fi < this.keyMapB.length && this.fanCode != 0) {
                        this.pendingIndex = fi;
                    }
                    if ((fval & 0xFF) != 0) {
                        if (fi < this.keyMapB.length) {
                            BusSender.sendKey(this.keyMapB[fi][1], 0);
                        }
                        // A press frame leaves pendingIndex set and returns here, so its release
                        // is sent only by the next zero frame.
                        break;
                    }
                    if (this.pendingIndex < this.keyMapB.length && this.pendingIndex != 0xFF) {
                        BusSender.sendKey(this.keyMapB[this.pendingIndex][1], 1);
                    }
                    this.pendingIndex = 0xFF;
                }
                break;
            }
            case 0x22: {
                if (!CanBusState.isEnabled()) break;
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                switch (b2) {
                    case 1: {
                        // Moves the level one step per key. For example, a front level of 2 with a
                        // report of 5 sends key 7 with 0 three times and then key 7 with 1 once. A
                        // lower report uses key 8 instead; the rear uses 31 to go up and 30 to go
                        // down. The bytes are signed, so levels are compared as -128 to 127.
                        if (b3 != this.frontFan) {
                            if (b3 > this.frontFan) {
                                for (int si = 0; si < b3 - this.frontFan; si++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                            } else if (b3 < this.frontFan) {
                                for (int si = 0; si < this.frontFan - b3; si++) {
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                            }
                            this.frontFan = b3;
                        }
                        break;
                    }
                    case 2: {
                        if (b3 != this.rearFan) {
                            if (b3 > this.rearFan) {
                                for (int si = 0; si < b3 - this.rearFan; si++) {
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                            } else if (b3 < this.rearFan) {
                                for (int si = 0; si < this.rearFan - b3; si++) {
                                    BusSender.sendKey(30, 0);
                                }
                                BusSender.sendKey(30, 1);
                            }
                            this.rearFan = b3;
                        }
                        break;
                    }
                    default:
                }
                break;
            }
            case 0x31: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 6];
                byte b6 = data[offset + 7];
                byte b7 = data[offset + 8];
                int[] acVals = new int[1];
                // The AC bit goes to slot 10 through the int[] overload of sendParam and is also
                // sent to the widgets under 10.
                int acOn = acVals[0] = b2 >> 6 & 1;
                CanbusFactory.sendParam(10, acVals);
                CanProtocol[] slots = CanBusState.widgetSlots;
                CanProtocol.dispatchAll(slots, 10, new int[]{acOn}, null, null);
                CanbusFactory.sendParam(68, (b2 >> 1) & 1);
                CanbusFactory.sendParam(53, (b2 >> 2) & 1);
                int[] autoVals = new int[1];
                int autoOn = autoVals[0] = b2 >> 0 & 1;
                CanbusFactory.sendParam(11, autoVals);
                int[] dualVals = new int[1];
                int dualOn = dualVals[0] = b3 >> 4 & 1;
                CanbusFactory.sendParam(12, dualVals);
                CanbusFactory.sendParam(13, (b3 >> 3) & 1);
                int recirc = b4 >> 4 & 1;
                // LED bits: auto, recirculation, dual
                ToolsJni.cmd_16_set_led_colors(autoOn << 1 & 2 | recirc & 1 | dualOn << 2 & 4, 1);
                CanbusFactory.sendParam(17, (b4 >> 7) & 1);
                CanbusFactory.sendParam(16, (b4 >> 6) & 1);
                CanbusFactory.sendParam(38, (b4 >> 5) & 1);
                CanbusFactory.sendParam(65, recirc);
                CanProtocol.dispatchAll(slots, 65, new int[]{recirc}, null, null);
                // The mode comes from byte 6; byte 5 is read only for its bit 7 further down.
                int mode = b5 & 0xFF;
                airflowMode = mode;
                int defrostFlag;
                int faceFlag;
                int footFlag;
                // Mode 1 sets face only, 2 sets face and foot, 3 sets foot only, and 4 sets
                // defrost and foot. Any other value clears all three flags, and the raw mode still
                // goes to slot 77.
                if (mode == 1) {
                    defrostFlag = 0;
                    footFlag = 0;
                    faceFlag = 1;
                } else if (mode == 2) {
                    defrostFlag = 0;
                    faceFlag = 1;
                    footFlag = 1;
                } else if (mode == 3) {
                    defrostFlag = 0;
                    faceFlag = 0;
                    footFlag = 1;
                } else if (mode == 4) {
                    faceFlag = 0;
                    defrostFlag = 1;
                    footFlag = 1;
                } else {
                    defrostFlag = 0;
                    faceFlag = 0;
                    footFlag = 0;
                }
                CanbusFactory.sendParam(18, defrostFlag);
                CanbusFactory.sendParam(19, faceFlag);
                CanbusFactory.sendParam(20, footFlag);
                CanbusFactory.sendParam(77, mode);
                CanProtocol.dispatchAll(slots, 77, new int[]{mode}, null, null);
                int[] fanVals = new int[1];
                int fanLevel = fanVals[0] = b6 & 0xFF;
                CanbusFactory.sendParam(21, fanVals);
                CanProtocol.dispatchAll(slots, 21, new int[]{fanLevel}, null, null);
                int temp = b7 & 0xFF;
                // Source 328126 gets the raw byte and no widget update. Other sources turn 254
                // into -2 and 255 into -3, which are the sentinels that onSwitchCommand's
                // temperature commands test for.
                if (CanBusState.lastSource == 328126) {
                    CanbusFactory.sendParam(27, temp);
                } else {
                    if (temp == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, temp);
                    }
                    // Dispatches whatever slotValues[27] holds at this point, not the local temp.
                    CanProtocol.dispatchAll(slots, 27, new int[]{CanBusState.slotValues[27]}, null, null);
                }
                // Bit 7 of byte 5 opens or acts on the climate screen. If the matching climate
                // class is already on top, key 6 is sent; otherwise key 62. Which class name is
                // matched depends on the source and, for the first group, on orientation: portrait
                // compares against the name without _HP.
                if (((data[offset + 5] >> 7) & 1) == 1) {
                    switch (CanBusState.lastSource) {
                        case 197052:
                        case 1180092:
                        case 1900988:
                        case 3080636:
                            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                if (!CanbusFactory.getTopActivityClassName()
                                        .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                                    BusSender.sendKey(62, 0);
                                    BusSender.sendKey(62, 1);
                                } else if (CanbusFactory.getTopActivityClassName()
                                        .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                                    BusSender.sendKey(6, 0);
                                    BusSender.sendKey(6, 1);
                                }
                                break;
                            }
                            if (!CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                BusSender.sendKey(62, 0);
                                BusSender.sendKey(62, 1);
                            } else if (CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                            break;
                        case 262588:
                        case 721340:
                        case 852412:
                        case 917948:
                        case 983484:
                        case 1049020:
                        case 1114556:
                        case 3277244:
                            if (!CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                                BusSender.sendKey(62, 0);
                                BusSender.sendKey(62, 1);
                            } else if (CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                            break;
                        case 393662:
                        case 917950:
                        case 1245628:
                        case 1311164:
                            if (!CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                BusSender.sendKey(62, 0);
                                BusSender.sendKey(62, 1);
                            } else if (CanbusFactory.getTopActivityClassName()
                                    .equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP")) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                            break;
                        default:
                            if (!CanbusFactory.getTopActivityClassName().equals(PKG_AIR)) {
                                BusSender.sendKey(62, 0);
                                BusSender.sendKey(62, 1);
                            } else if (CanbusFactory.getTopActivityClassName().equals(PKG_AIR)) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                            break;
                    }
                }
                break;
            }
            case 0x32: {
                // Byte 11 feeds slot 104 and byte 10 feeds the air temperature, not in byte order.
                int v1 = data[offset + 8] & 0xFF;
                int v2 = data[offset + 9] & 0xFF;
                int v3 = data[offset + 11] & 0xFF;
                int v4 = data[offset + 10] & 0xFF;
                CanbusFactory.sendParam(102, v1);
                CanbusFactory.sendParam(103, v2);
                CanbusFactory.sendParam(104, v3);
                // A zero byte passes 0 straight through. Otherwise the value is byte × 5 + 600, so
                // 40 gives 800.
                if (v4 == 0) {
                    AirControl.setAirTemp(0);
                } else {
                    AirControl.setAirTemp(v4 * 5 + 600);
                }
                break;
            }
            // Unpacks bytes 2 to 9 into slots 116 to 146. Field widths vary from 1 to 7 bits, and
            // the shift and mask pairs decide which bits each slot receives.
            case 0x61: {
                int p2 = offset + 2;
                int[] vals = new int[1];
                vals[0] = data[p2] >> 7 & 1;
                CanbusFactory.sendParam(116, vals);
                CanbusFactory.sendParam(117, data[p2] >> 6 & 1);
                CanbusFactory.sendParam(118, data[p2] >> 5 & 1);
                CanbusFactory.sendParam(119, data[p2] >> 4 & 1);
                CanbusFactory.sendParam(125, data[p2] >> 3 & 1);
                CanbusFactory.sendParam(126, data[p2] >> 0 & 3);
                int[] vals1 = new int[1];
                int p3 = offset + 3;
                vals1[0] = data[p3] >> 2 & 3;
                CanbusFactory.sendParam(127, vals1);
                int[] vals2 = new int[1];
                int p4 = offset + 4;
                vals2[0] = data[p4] >> 3 & 7;
                CanbusFactory.sendParam(128, vals2);
                int[] vals3 = new int[1];
                int p5 = offset + 5;
                vals3[0] = data[p5] >> 7 & 1;
                CanbusFactory.sendParam(124, vals3);
                CanbusFactory.sendParam(129, data[p5] >> 5 & 3);
                CanbusFactory.sendParam(130, data[p5] >> 4 & 1);
                CanbusFactory.sendParam(131, data[p5] >> 3 & 1);
                CanbusFactory.sendParam(132, data[p5] >> 2 & 1);
                CanbusFactory.sendParam(133, data[p5] >> 1 & 1);
                CanbusFactory.sendParam(134, data[p5] >> 0 & 1);
                int[] vals4 = new int[1];
                int p6 = offset + 6;
                vals4[0] = data[p6] >> 7 & 1;
                CanbusFactory.sendParam(135, vals4);
                CanbusFactory.sendParam(136, data[p6] >> 0 & 0x7F);
                int[] vals5 = new int[1];
                int p7 = offset + 7;
                vals5[0] = data[p7] >> 7 & 1;
                CanbusFactory.sendParam(137, vals5);
                CanbusFactory.sendParam(138, data[p7] >> 5 & 3);
                CanbusFactory.sendParam(139, data[p7] >> 4 & 1);
                CanbusFactory.sendParam(140, data[p7] >> 3 & 1);
                CanbusFactory.sendParam(141, data[p7] >> 0 & 7);
                int[] vals6 = new int[1];
                int p8 = offset + 8;
                vals6[0] = 0xFF & data[p8];
                CanbusFactory.sendParam(142, vals6);
                int[] vals7 = new int[1];
                int p9 = offset + 9;
                vals7[0] = data[p9] >> 6 & 3;
                CanbusFactory.sendParam(143, vals7);
                CanbusFactory.sendParam(144, data[p9] >> 4 & 3);
                CanbusFactory.sendParam(145, data[p9] >> 3 & 1);
                CanbusFactory.sendParam(146, data[p9] >> 1 & 3);
                // This is level-triggered: every frame with bit 7 of byte 3 set launches the
                // settings activity again while the entry screen is not on top.
                if ((data[p3] >> 7 & 1) == 1 && !AppUtils.isEntryTop()) {
                    startActivityByName(AppConfig.settingsPackage, 1);
                }
                // The assignment inside the condition updates lastRecirc only when the bit
                // changed. The launch with value 2 happens only on a change to 1 while the entry
                // screen is not on top.
                if (lastRecirc != (data[p6] >> 7 & 1) && (lastRecirc = data[p6] >> 7 & 1) == 1
                        && !AppUtils.isEntryTop()) {
                    startActivityByName(AppConfig.settingsPackage, 2);
                }
                // When this bit turns on, the volume is saved and set to 0 unless loopIndex is 1.
                // When it turns off, savedSpeed is applied. Frames that repeat the same bit change
                // nothing.
                int acBit = data[p4] >> 6 & 1;
                int previous = this.lastAcBit;
                if (previous != acBit) {
                    if (acBit != 0) {
                        if (VolumeState.loopIndex != 1) {
                            savedSpeed = VolumeState.channelCount;
                            SoundManager.applyVolumeToAudio(0);
                        }
                    } else if (previous == 1 && acBit == 0) {
                        SoundManager.applyVolumeToAudio(savedSpeed);
                    }
                    this.lastAcBit = acBit;
                }
                // Passes the raw bytes unmasked, so values above 127 reach the widgets as negative
                // numbers.
                CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049,
                        new int[]{25, data[p2], data[p3], data[p4], data[p5], data[p6],
                        data[p7], data[p8], data[p9]}, null, null);
                break;
            }
            case 0x62: {
                int[] vals = new int[1];
                int p2 = offset + 2;
                vals[0] = data[p2] >> 7 & 1;
                CanbusFactory.sendParam(147, vals);
                // Bit fields of 3 and 4 bits give slots a range of 0 to 7 or 0 to 15.
                CanbusFactory.sendParam(148, data[p2] >> 4 & 7);
                CanbusFactory.sendParam(149, data[p2] >> 1 & 7);
                int[] vals1 = new int[1];
                int p3 = offset + 3;
                vals1[0] = data[p3] >> 7 & 1;
                CanbusFactory.sendParam(150, vals1);
                CanbusFactory.sendParam(151, data[p3] >> 4 & 7);
                CanbusFactory.sendParam(152, data[p3] >> 0 & 0xF);
                int[] vals2 = new int[1];
                int p4 = offset + 4;
                vals2[0] = data[p4] >> 7 & 1;
                CanbusFactory.sendParam(153, vals2);
                CanbusFactory.sendParam(154, data[p4] >> 6 & 1);
                CanbusFactory.sendParam(155, data[p4] >> 5 & 1);
                CanbusFactory.sendParam(156, data[p4] >> 4 & 1);
                CanbusFactory.sendParam(157, data[p4] >> 3 & 1);
                CanbusFactory.sendParam(158, data[p4] >> 2 & 1);
                break;
            }
            // Key frames: byte 4 is the code and byte 5 is 1 for pressed and 0 for released. Codes
            // 6 and 4 send their full press themselves. Their keyMapA rows still set hIndex, so a
            // following release frame also sends key 26 or 13 with 1.
            case 0x11: {
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 5];
                this.code = b4 & 0xFF;
                int idx = 0;
                while (idx < this.keyMapA.length && this.code != this.keyMapA[idx][0]) {
                    ++idx;
                }
                if (idx < this.keyMapA.length && this.code != 0) {
                    this.hIndex = idx;
                }

                switch (this.code) {
                    case 6: {
                        if ((b5 & 0xFF) == 1) {
                            switch (CanBusState.lastSource) {
                                case 197052:
                                case 262588:
                                case 721340:
                                case 852412:
                                case 3277244:
                                case 917948:
                                case 983484:
                                case 1049020:
                                case 1114556:
                                case 3080636:
                                case 1180092:
                                case 1900988:
                                case 1245628:
                                case 1311164:
                                case 393662:
                                case 917950: {
                                    int modeState = ModeState.currentMode;
                                    // Modes 3, 4 and 5, and an extra call in progress, send key 26
                                    // instead of the code's usual key 12.
                                    if (modeState != 3 && modeState != 4 && modeState != 5) {
                                        if (MainController.getController().isExtraCalling()) {
                                            BusSender.sendKey(26, 0);
                                            BusSender.sendKey(26, 1);
                                        } else {
                                            BusSender.sendKey(12, 0);
                                            BusSender.sendKey(12, 1);
                                        }
                                    } else {
                                        BusSender.sendKey(26, 0);
                                        BusSender.sendKey(26, 1);
                                    }
                                    break;
                                }
                                default:
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                    break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if ((b5 & 0xFF) == 1) {
                            // Only source 328126 applies the mode and call check to code 4. Every
                            // other source sends key 13 directly.
                            if (CanBusState.lastSource == 328126) {
                                int modeState = ModeState.currentMode;
                                if (modeState != 3 && modeState != 4 && modeState != 5) {
                                    if (MainController.getController().isExtraCalling()) {
                                        BusSender.sendKey(26, 0);
                                        BusSender.sendKey(26, 1);
                                    } else {
                                        BusSender.sendKey(13, 0);
                                        BusSender.sendKey(13, 1);
                                    }
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                            } else {
                                BusSender.sendKey(13, 0);
                                BusSender.sendKey(13, 1);
                            }
                        }
                        break;
                    }
                    default: {
                        // Default codes press their keyMapA key on state 1. State 0 releases the
                        // key at hIndex and clears it. For example, code 23 pressed sends key 1
                        // with 0. Any other state byte is ignored.
                        int state = b5 & 0xFF;
                        if (state == 1) {
                            if (idx < this.keyMapA.length) {
                                BusSender.sendKey(this.keyMapA[idx][1], 0);
                            }
                        } else if (state == 0) {
                            if (hIndex < this.keyMapA.length && hIndex != 0xFF) {
                                BusSender.sendKey(this.keyMapA[hIndex][1], 1);
                            }
                            hIndex = 0xFF;
                        }
                        break;
                    }
                }
                break;
            }
            case 0x12: {
                byte b3 = data[offset + 4];
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(2, (b3 >> 7) & 1);
                    CanbusFactory.sendParam(1, (b3 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b3 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b3 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b3 >> 5) & 1);
                CanbusFactory.sendParam(4, (b3 >> 4) & 1);
                CanbusFactory.sendParam(5, (b3 >> 3) & 1);
                break;
            }
            case 0x13: {
                // Slot 99 is a 16-bit value from bytes 2 and 3. Slot 100 is 24 bits from bytes 4
                // to 6, so 0x01 0x02 0x03 gives 66051. Slot 101 is 16 bits from bytes 10 and 11.
                CanbusFactory.sendParam(99,
                        (data[offset + 2] << 8 & 0xFF00 | data[offset + 3] & 0xFF) & 0xFFFF);
                CanbusFactory.sendParam(100,
                        (data[offset + 4] << 16 & 0xFF0000
                        | data[offset + 5] << 8 & 0xFF00 | data[offset + 6] & 0xFF) & 0xFFFFFF);
                int[] vals1 = new int[1];
                int high = 0xFF00 & data[offset + 10] << 8;
                vals1[0] = (data[offset + 11] & 0xFF | high) & 0xFFFF;
                CanbusFactory.sendParam(101, vals1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends the code with 1 and then with 0 after a 100 ms sleep, blocking the calling thread for
     * that time.
     */
    public final void sendAirKey(int cmd) {
        CommandSender.send(227, 2, 61, cmd, 1);
        SystemController.sleepQuietly(100L);
        CommandSender.send(227, 2, 61, cmd, 0);
    }

    /**
     * params[0] is the command and params[1] the requested value. Null or shorter arrays are
     * ignored.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (null == params || params.length < 2) return;

        int cmd = params[0];
        SystemServices.getLogger().log(LogType.CANBUS, "Air codeCmd = " + params[0] + "      value = " + params[1]);
        switch (cmd) {
            // sendAirKey sends a press, so it goes out only when the stored slot differs from the
            // request. For example, {33, 1} with slot 10 = 0 sends code 1, and with slot 10 = 1
            // sends nothing. The same pattern pairs 34 with slot 11, 35 with 13, 36 with 65, 37
            // with 16 and 50 with 17.
            case 33: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendAirKey(1);
                    }
                    break;
                }
                if (CanBusState.slotValues[10] == 1) {
                    sendAirKey(1);
                }
                break;
            }
            case 34: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendAirKey(2);
                    }
                    break;
                }
                if (CanBusState.slotValues[11] == 1) {
                    sendAirKey(2);
                }
                break;
            }
            case 35: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendAirKey(4);
                    }
                    break;
                }
                if (CanBusState.slotValues[13] == 1) {
                    sendAirKey(4);
                }
                break;
            }
            case 36: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendAirKey(5);
                    }
                    break;
                }
                if (CanBusState.slotValues[65] == 1) {
                    sendAirKey(5);
                }
                break;
            }
            case 37: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendAirKey(42);
                    }
                    break;
                }
                if (CanBusState.slotValues[16] == 1) {
                    sendAirKey(42);
                }
                break;
            }
            case 38: {
                // Unlike the other toggles, only values exactly 1 or 0 act here.
                if (params[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendAirKey(7);
                    }
                    break;
                }
                if (params[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendAirKey(7);
                }
                break;
            }
            case 39: {
                // -1 and -2 become key presses. Any other value is sent as the raw argument of
                // code 39.
                if (params[1] == -1) {
                    sendAirKey(11);
                    break;
                }
                if (params[1] == -2) {
                    sendAirKey(12);
                    break;
                }
                CommandSender.send(227, 2, 61, 39, params[1]);
                break;
            }
            case 41: {
                // Steps the temperature by 2. Stepping down past 36 sends 254, and stepping up to
                // 64 or more sends 255, matching the -2 and -3 that parseFrame stores for those
                // raw bytes. From -3, a step down sends 62; from -2, a step up sends 38. For
                // example, slot 40 stepping down sends 38, and slot 38 stepping down sends 254.
                if (params[1] == 0) {
                    int[] slots = CanBusState.slotValues;
                    if (slots[27] == -3) {
                        CommandSender.send(227, 2, 61, 37, 62);
                    } else if (slots[27] != -2) {
                        int temp = slots[27] - 2;
                        if (temp <= 36) {
                            CommandSender.send(227, 2, 61, 37, 254);
                        } else {
                            CommandSender.send(227, 2, 61, 37, temp);
                        }
                    }
                } else if (params[1] == 1) {
                    int[] slots = CanBusState.slotValues;
                    if (slots[27] != -3) {
                        if (slots[27] == -2) {
                            CommandSender.send(227, 2, 61, 37, 38);
                        } else {
                            int temp = slots[27] + 2;
                            if (temp >= 64) {
                                CommandSender.send(227, 2, 61, 37, 255);
                            } else {
                                CommandSender.send(227, 2, 61, 37, temp);
                            }
                        }
                    }
                }
                break;
            }
            case 43: {
                sendAirKey(78);
                break;
            }
            case 44: {
                sendAirKey(79);
                break;
            }
            case 45: {
                CommandSender.send(227, 2, 61, 39, 7);
                break;
            }
            case 46: {
                // Works like command 41 but in steps of 10. It does nothing at -3, and from -2 it
                // jumps to 46.
                if (CanBusState.slotValues[27] == -3) {
                    break;
                }
                if (CanBusState.slotValues[27] == -2) {
                    CommandSender.send(227, 2, 61, 37, 46);
                    break;
                }
                int temp = CanBusState.slotValues[27] + 10;
                if (temp >= 64) {
                    CommandSender.send(227, 2, 61, 37, 255);
                    break;
                }
                CommandSender.send(227, 2, 61, 37, temp);
                break;
            }
            case 47: {
                // The step of 10 down does nothing at -2 and from -3 jumps to 54.
                if (CanBusState.slotValues[27] == -3) {
                    CommandSender.send(227, 2, 61, 37, 54);
                    break;
                }
                if (CanBusState.slotValues[27] == -2) {
                    break;
                }
                int temp = CanBusState.slotValues[27] - 10;
                if (temp <= 36) {
                    CommandSender.send(227, 2, 61, 37, 254);
                    break;
                }
                CommandSender.send(227, 2, 61, 37, temp);
                break;
            }
            case 48: {
                CommandSender.send(227, 2, 61, 37, 255);
                break;
            }
            case 49: {
                CommandSender.send(227, 2, 61, 37, 254);
                break;
            }
            case 50: {
                if (params[1] != 0) {
                    if (CanBusState.slotValues[17] == 0) {
                        sendAirKey(44);
                    }
                    break;
                }
                if (CanBusState.slotValues[17] == 1) {
                    sendAirKey(44);
                }
                break;
            }
            case 55: {
                // Sets an absolute value, clamping 32 or below to 254 and 64 or above to 255.
                if (params[1] <= 32) {
                    CommandSender.send(227, 2, 61, 37, 254);
                } else if (params[1] >= 64) {
                    CommandSender.send(227, 2, 61, 37, 255);
                } else {
                    CommandSender.send(227, 2, 61, 37, params[1]);
                }
                break;
            }
            case 59: {
                // Values 1, 2, 3 and 5 select modes 3, 1, 2 and 4. A key is sent only when
                // airflowMode differs. Value 4 and any others do nothing.
                if (params[1] == 1) {
                    if (airflowMode != 3) {
                        sendAirKey(29);
                    }
                } else if (params[1] == 2) {
                    if (airflowMode != 1) {
                        sendAirKey(26);
                    }
                } else if (params[1] == 3) {
                    if (airflowMode != 2) {
                        sendAirKey(27);
                    }
                } else if (params[1] == 5) {
                    if (airflowMode != 4) {
                        sendAirKey(28);
                    }
                }
                break;
            }
            case 68: {
                // For values 1 to 10 the byte pair is (28 + (v - 1) / 2, (v - 1) % 2), so 7 sends
                // 31 and 0. Value 11 sends all five with 0, and value 12 sends all five with 1.
                if (params[1] == 1) {
                    CommandSender.send(227, 4, 111, 28, 0, 255, 255);
                } else if (params[1] == 2) {
                    CommandSender.send(227, 4, 111, 28, 1, 255, 255);
                } else if (params[1] == 3) {
                    CommandSender.send(227, 4, 111, 29, 0, 255, 255);
                } else if (params[1] == 4) {
                    CommandSender.send(227, 4, 111, 29, 1, 255, 255);
                } else if (params[1] == 5) {
                    CommandSender.send(227, 4, 111, 30, 0, 255, 255);
                } else if (params[1] == 6) {
                    CommandSender.send(227, 4, 111, 30, 1, 255, 255);
                } else if (params[1] == 7) {
                    CommandSender.send(227, 4, 111, 31, 0, 255, 255);
                } else if (params[1] == 8) {
                    CommandSender.send(227, 4, 111, 31, 1, 255, 255);
                } else if (params[1] == 9) {
                    CommandSender.send(227, 4, 111, 32, 0, 255, 255);
                } else if (params[1] == 10) {
                    CommandSender.send(227, 4, 111, 32, 1, 255, 255);
                } else if (params[1] == 11) {
                    CommandSender.send(227, 4, 111, 28, 0, 255, 255);
                    CommandSender.send(227, 4, 111, 29, 0, 255, 255);
                    CommandSender.send(227, 4, 111, 30, 0, 255, 255);
                    CommandSender.send(227, 4, 111, 31, 0, 255, 255);
                    CommandSender.send(227, 4, 111, 32, 0, 255, 255);
                } else if (params[1] == 12) {
                    CommandSender.send(227, 4, 111, 28, 1, 255, 255);
                    CommandSender.send(227, 4, 111, 29, 1, 255, 255);
                    CommandSender.send(227, 4, 111, 30, 1, 255, 255);
                    CommandSender.send(227, 4, 111, 31, 1, 255, 255);
                    CommandSender.send(227, 4, 111, 32, 1, 255, 255);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lets the anonymous runnables send a code through the module's sendAirKey.
     */
    public static void forwardCode(CanbusAirModule module, int codeCmd) {
        module.sendAirKey(codeCmd);
    }

    public static void addNewTaskFlag(Intent intent) {
        intent.addFlags(270532608);
    }

    /**
     * The name is used both as the intent action and as the key of the int extra. Returns 2 when
     * startActivity is called without throwing, and 0 for a null or blank name or when an
     * exception is caught.
     */
    public static int startActivityByName(String activityName, int value) {
        int res = 0;
        if (!(null == activityName || "".equals(activityName.trim()))) {
            try {
                Intent intent = new Intent(activityName);
                intent.putExtra(activityName, value);
                addNewTaskFlag(intent);
                HexFormatter.log("activityByIntentName " + activityName);
                App.getInstance().startActivity(intent);
                res = 2;
            } catch (Exception e) {
                res = 0;
            }
        }
        return res;
    }

    /**
     * Picks the code to send from the source type. Type 9 first presses key 62 when the UI climate
     * screen is off top and slot 10 is 0, or on top and slot 10 is 1, and then sends code 1. Other
     * types do nothing.
     */
    public Runnable airOnTask = new Runnable() {
        @Override
        public void run() {
            switch (SourceState.sourceType) {
                case 0:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 12);
                    break;
                case 1:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 11);
                    break;
                case 9:
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheUINissanAirControlAct")) {
                        if (CanBusState.slotValues[10] == 0) {
                            BusSender.sendKey(62, 0);
                            BusSender.sendKey(62, 1);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        BusSender.sendKey(62, 0);
                        BusSender.sendKey(62, 1);
                    }
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps air key values 0xF4 to 0xFA to one code each; any other value is only logged.
     */
    public Runnable airKeyTask = new Runnable() {
        @Override
        public void run() {
            SystemServices.getLogger().log(LogType.CANBUS, "DataMain.sBspAirKey ---> " + SourceState.airKey);
            switch (SourceState.airKey) {
                case 0xf4:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 12);
                    break;
                case 0xf5:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 5);
                    break;
                case 0xf6:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 14);
                    break;
                case 0xf7:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 13);
                    break;
                case 0xf8:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 7);
                    break;
                case 0xf9:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 21);
                    break;
                case 0xfa:
                    CanbusAirModule.forwardCode(CanbusAirModule.this, 2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the current time with second, a 24-hour flag, the year as an offset from 2000 in one
     * byte and month + 1, because Time.month counts from 0. A second frame is then sent for known
     * sources, with a byte chosen by source. Unlisted sources get only the time frame.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte tf = DateFormat.is24HourFormat(App.getInstance()) ? (byte) 1 : (byte) 0;
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            byte day = (byte) t.monthDay;
            CommandSender.send(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, t.second, 0, tf, year, month, day, 0);

            switch (CanBusState.lastSource) {
                case 197052:
                case 721340:
                case 852412:
                case 1114556:
                case 1180092:
                case 1900988:
                case 3080636:
                case 3277244:
                    CommandSender.send(227, 2, 36, 13, 38);
                    break;
                case 262588:
                case 917948:
                case 983484:
                case 1049020:
                    CommandSender.send(227, 2, 36, 16, 38);
                    break;
                case 262590:
                    CommandSender.send(227, 2, 36, 18, 38);
                    break;
                case 328126:
                    CommandSender.send(227, 2, 36, 19, 38);
                    break;
                case 393662:
                case 917950:
                case 1245628:
                case 1311164:
                    CommandSender.send(227, 2, 36, 12, 38);
                    break;
                case 655806:
                    CommandSender.send(227, 2, 36, 20, 38);
                    break;
                case 1704379:
                    CommandSender.send(227, 2, 36, 10, 38);
                    break;
                case 1835452:
                    CommandSender.send(227, 2, 36, 17, 38);
                    break;
                case 7799227:
                    CommandSender.send(227, 2, 36, 11, 38);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs six times after resetTask sets countdown to 7. The countdowns 6, 5, 4, 3, 2 and 1 have
     * remainders 0, 2, 1, 0, 2 and 1, and send 49, 26, 97, 49, 26 and 97. At 0 the task cancels
     * itself and resets countdown to 7. A run with enabledFlag other than 1 still uses up a count.
     */
    public Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            CanbusAirModule.this.countdown--;
            if (CanbusAirModule.this.countdown <= 0) {
                BusSender.cancelRepeat(CanbusAirModule.this.stepTask);
                CanbusAirModule.this.countdown = 7;
            } else if (SourceState.enabledFlag == 1) {
                if (CanbusAirModule.this.countdown % 3 == 0) {
                    CommandSender.send(227, 3, 106, 5, 1, 49);
                }
                if (CanbusAirModule.this.countdown % 3 == 1) {
                    CommandSender.send(227, 3, 106, 5, 1, 97);
                }
                if (CanbusAirModule.this.countdown % 3 == 2) {
                    CommandSender.send(227, 3, 106, 5, 1, 26);
                }
            }
        }
    };

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Restarts the step sequence and zeroes both fan levels, so the next 0x22 report steps
            // from 0.
            BusSender.scheduleRepeat(CanbusAirModule.this.stepTask);
            CanbusAirModule.this.countdown = 7;
            CanbusAirModule.this.frontFan = 0;
            CanbusAirModule.this.rearFan = 0;
        }
    };

    /**
     * pendingIndex starts at the 255 "none pending" value, while hIndex keeps Java's default of 0.
     */
    public CanbusAirModule() {
        pendingIndex = 255;
        frontFan = 0;
        rearFan = 0;
        this.keyMapA = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {12, 2}, {23, 1}};
        this.keyMapB = new int[][]{{1, 0}, {16, 29}, {43, 5}, {44, 2}, {47, 9}, {57, 25}};
        this.airflowMode = 0;
        this.pendingKey = 0;
        this.lastRecirc = 0;
        this.lastAcBit = 0;
        this.lastSyncBits = 0;
        this.speedLimitActive = false;
        this.savedSpeed = 0;
        this.countdown = 0;
        this.tempCount = 0;
    }
}
