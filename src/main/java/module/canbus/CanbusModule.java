/*
 * Connects the head unit to a vehicle bus link in both directions. Raw bytes arrive in onReceive,
 * are buffered and cut into frames that start with 0x55, and onHandle switches on each frame's
 * command byte to publish parameters, key states, radar distances, text and outside temperature.
 * In the other direction, cmd turns requests into MCU writes. When in() runs with lockState 2 or
 * 4, periodicTask is registered with CanbusKeys; it derives volume, EQ and fade/balance levels
 * from DataSound and hands them to the DelayedSender stored in senders, which sends one MCU write
 * after 100 ms. out() undoes the registrations, and the static level fields are shared by the
 * periodic task, the *2Ic hooks and the sender.
 */
package module.canbus;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.os.SystemProperties;

import app.App;


import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import module.radio.EventRadio;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import ui.DebugView;

import dev.ToolkitDev;

import util.log.LogType;

/**
 * Overrides the BaseModule lifecycle and hook methods and takes raw byte chunks through
 * IReceiver.onReceive.
 */
public class CanbusModule extends BaseModule implements IReceiver {

    /**
     * Volume level the output should reach, kept in 0..36 by clamping through levelCodes;
     * stepLevel moves currentLevel toward it by one per call.
     */
    public static int targetLevel = 0;
    // Incoming key code -> key id
    public int[][] codeTable = {
            {1, 25}, {2, 6}, {3, 12}, {4, 55}, {5, 8}, {6, 7}, {7, 68}, {8, 67}, {17, 7}, {18, 8}, {19, 34}, {20, 35},
            {21, 2}, {22, 21}, {23, 13}, {24, 18}, {25, 26}, {26, 2}, {27, 21}, {28, 68}, {29, 67}, {30, 32}, {31, 33},
            {32, 29}
    };
    /**
     * Front, middle and rear EQ levels as last sent; periodicTask compares them with
     * levelFront/Middle/Rear and calls sendLevels only when one of them differs.
     */
    public static int sentFrontLevel = 0;
    public static int sentMiddleLevel = 0;
    public static int sentRearLevel = 0;
    /**
     * Front, middle and rear EQ levels computed by eq2Ic as entries of frontLevels.
     */
    public static int levelFront = 0;
    public static int levelMiddle = 0;
    public static int levelRear = 0;
    /**
     * Fade and balance values as last sent; periodicTask uses them to detect a change before
     * calling sendLevels.
     */
    public static int sentLeft = 0;
    public static int sentRight = 0;
    /**
     * Counts periodic runs, but only while pollLimit is above 100; at the default limit it stays
     * 0.
     */
    public int cycleCount = 0;
    /**
     * left is derived from DataSound.sFadeSrc and right from DataSound.sBalSrc, both through
     * sideLevels in field2Ic.
     */
    public static int left = 0;
    public static int right = 0;
    /**
     * Lookup table whose entry at each index equals the index, so a volume clamped to 0..36 passes
     * through unchanged; its 37 entries cover exactly that clamp range.
     */
    public static final int[] levelCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    /**
     * Indexed by an EQ gain halved and clamped to 0..10, which matches the 11 entries; for
     * example, gain 7 becomes index 3 and level 6.
     */
    public static final int[] frontLevels = new int[]{1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 19};
    /**
     * Indexed by fade or balance clamped to 0..16, which matches the 17 entries; for example, fade
     * 3 gives 6.
     */
    public static final int[] sideLevels = new int[]{2, 3, 4, 6, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Senders keyed by event id; init() puts the one under key 1, and sendDelayed silently drops
     * values when no sender is stored for the key, as is the case before init().
     */
    public static final ConcurrentSparseArray<DelayedSender> senders = new ConcurrentSparseArray<>();
    /**
     * Key code from the last 0x01 or 0x04 frame, taken as an unsigned byte.
     */
    public int currentCode = 0;
    /**
     * codeTable row of the last nonzero code that was found; a frame whose second byte is zero
     * acts on this row rather than on the current lookup.
     */
    public int matchIndex;
    /**
     * Counts periodic runs up to 10; stepLevel also resets it whenever currentLevel changes.
     */
    public int tickCount;
    /**
     * Reassembly buffer for onReceive; bufferLength counts the valid bytes from index 0,
     * frameStart is the scan position, and frameLength, when nonzero, holds the length of a frame
     * that was found but not yet fully received.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int frameStart = 0;
    public int frameLength = 0;
    /**
     * Registered in in() on the radio frequency and band, app id, play time and play track events,
     * but only while the bus is enabled.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            module.canbus.analysis.Type1Xp1Data.CarDisNormal8();
        }
    };
    /**
     * Level last stepped toward targetLevel; it is static, so it is shared by every instance.
     */
    public static int currentLevel = 0;
    /**
     * cmd action 5 alternates its second data byte between these two values, chosen by
     * toggleIndex.
     */
    public int[] alternateValues = {0x22, 0xCC};
    public int toggleIndex = 0;
    /**
     * Runs on every language change notification and sends the flag derived from
     * DataMain.sLanguage.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule.this.sendFlag(DataMain.sLanguage);
        }
    };
    /**
     * While this is 100 or less, the skip branch in periodicTask is inactive; a value of 300 would
     * make every third run return early.
     */
    public int pollLimit = 100;

    /**
     * Chooses the volume destination value from the lock state alone: 0xA for lockState 2 and 0x12
     * for any other state.
     */
    @Override
    public void calcVolDst() {
        if (CanBusState.lockState != 2) {
            DataSound.sVolDst = 0x12;
        } else {
            DataSound.sVolDst = 0xA;
        }
    }

    /**
     * Ignores values and reads the first three DataSound.EQ_GAIN_SRC entries; each is halved,
     * clamped to 0..10 and mapped through frontLevels, so a gain of 20 gives index 10 and level
     * 19.
     */
    @Override
    public void eq2Ic(int[] values) {
        if (CanBusState.isEnabled() && this.settings.backFlag == 1) {
            levelFront = frontLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            levelMiddle = frontLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            levelRear = frontLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    /**
     * Ignores values and maps fade and balance through sideLevels after clamping to 0..16; it only
     * acts when the bus is enabled and showFlag is 1.
     */
    @Override
    public void field2Ic(int[] values) {
        if (CanBusState.isEnabled() && this.settings.showFlag == 1) {
            left = sideLevels[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            right = sideLevels[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Applies default settings, subscribes to events, and then overrides settings by lockState;
     * only states 2 and 4 start the periodic level task, and those two differ only in eqEnabled.
     */
    @Override
    public void in() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.volumeEnabled = 1;
        this.settings.sourceEnabled = 1;
        this.settings.eqEnabled = 1;
        this.settings.orientationFlag = 1;
        this.settings.fadeFlag = 0;
        // These subscriptions depend on the bus being enabled, but out() removes them whether or
        // not they were added.
        if (CanBusState.isEnabled()) {
            EventRadio.NE_RADIO_FREQ.addNotify(this.resetTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.resetTask, 1);
            EventMain.NE_APP_ID.addNotify(this.resetTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.resetTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.resetTask, 1);
        }
        // The language subscription is added in every state, so the language flag is sent on each
        // change.
        EventMain.NE_LANGUAGE.addNotify(this.initTask, 1);
        switch (CanBusState.lockState) {
            case 2:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeEnabled = 1;
                this.settings.sourceEnabled = 1;
                this.settings.eqEnabled = 0;
                this.settings.menuFlag = 1;
                this.settings.showFlag = 1;
                this.settings.backFlag = 1;
                if (CanBusState.isEnabled()) {
                    // The state is sent first, then init() stores the sender before the periodic
                    // task is registered, so the task's first sendDelayed finds a sender.
                    this.sendState(1);
                    this.init();
                    CanbusKeys.addListener(this.periodicTask);
                }
                break;
            case 3:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeEnabled = 1;
                this.settings.sourceEnabled = 1;
                this.settings.eqEnabled = 1;
                break;
            case 4:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeEnabled = 1;
                this.settings.sourceEnabled = 1;
                this.settings.eqEnabled = 1;
                this.settings.menuFlag = 1;
                this.settings.showFlag = 1;
                this.settings.backFlag = 1;
                if (CanBusState.isEnabled()) {
                    this.sendState(1);
                    this.init();
                    CanbusKeys.addListener(this.periodicTask);
                }
                break;
            default:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeEnabled = 1;
                this.settings.sourceEnabled = 1;
                this.settings.eqEnabled = 0;
                this.settings.menuFlag = 0;
                this.settings.showFlag = 0;
                this.settings.backFlag = 0;
                break;
        }

        // Orientation 1 is the Android portrait value, so portrait clears orientationFlag after
        // the switch has run.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientationFlag = 0;
        }

    }

    /**
     * Actions 0 to 3 send the first two values as a two-byte payload, each under its own
     * sub-command, and do nothing when fewer than two values are given; unknown actions are
     * ignored.
     */
    @Override
    public void cmd(int action, int[] values, float[] floatValues, String[] stringValues) {
        switch (action) {
            case 0:
                if (intsOk(values, 2)) {
                    ToolkitDev.writeMcu(227, 149, 2, values[0], values[1]);
                }
                break;
            case 1:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 151, 2, values[0], values[1]);
                }
                break;
            case 2:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 167, 2, values[0], values[1]);
                }
                break;
            case 3:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 168, 2, values[0], values[1]);
                }
                break;
            case 4:
                if (values != null && values.length > 1) {
                    // Only the sub-codes 15 and 130 carry a 16-bit argument, split high byte
                    // first; for example, {15, 0x1234} sends 15, 0x12, 0x34, while any other code
                    // is followed by two zero bytes.
                    if (values[0] != 15 && values[0] != 130) {
                        ToolkitDev.writeMcu(227, 160, 3, (byte) values[0], 0, 0);
                    } else {
                        ToolkitDev.writeMcu(227, 160, 3, values[0], values[1] >> 8 & 255, values[1] & 255);
                    }
                }
                break;
            case 5:
                // Sends the same five-byte packet three times with the current alternate value;
                // values must hold at least one element.
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.alternateValues[this.toggleIndex % 2], 37, 38, 170);
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.alternateValues[this.toggleIndex % 2], 37, 38, 170);
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.alternateValues[this.toggleIndex % 2], 37, 38, 170);
                // Flips toggleIndex between 0 and 1, so the next action 5 call uses the other
                // value.
                this.toggleIndex = ++this.toggleIndex % 2;
        }

    }

    /**
     * The byte at offset is the command id and the payload starts at offset+2, because onReceive
     * places the length byte at offset+1. Each case checks with hasBytes before reading and
     * silently skips a frame that is too short; unknown ids are ignored.
     */
    @Override
    public void onHandle(byte[] data, int offset, int length) {
        if (data == null || !hasBytes(data, offset, 1)) {
            return;
        }
        byte commandId = data[offset + 0];
        int value;
        int index;
        int mode;
        int blowAuto;
        int blowWindow;
        int blowFoot;
        int blowBody;
        int hours;
        int minutes;
        int seconds;
        byte byte0;
        byte byte1;
        byte byte2;
        byte byte3;
        byte byte4;
        byte byte5;
        byte byte6;
        byte byte7;
        byte byte8;
        byte byte9;
        switch (commandId) {
            case 0x01:
                // Cases 0x01 and 0x04 decode keys in the same way: the payload's first byte is the
                // code and the second byte selects the key state.
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    byte1 = data[offset + 2];
                    byte0 = data[offset + 3];
                    this.currentCode = byte1 & 0xFF;
                    index = 0;
                    // Linear search; when nothing matches, index ends equal to codeTable.length.
                    while (index < this.codeTable.length && this.currentCode != this.codeTable[index][0]) {
                        ++index;
                    }
                    // Code 0 or a code that is not found leaves matchIndex on the previous match.
                    if (index < this.codeTable.length && this.currentCode != 0) {
                        this.matchIndex = index;
                    }
                    // A nonzero second byte sets the found key's state to 0 and does nothing when
                    // the code is not found; a zero second byte sets state 1 on the row held in
                    // matchIndex.
                    if ((byte0 & 0xFF) != 0) {
                        if (index < this.codeTable.length) {
                            CanbusKeys.setKeyState(this.codeTable[index][1], 0);
                        }
                        break;
                    } else if (index <= this.codeTable.length) {
                        CanbusKeys.setKeyState(this.codeTable[this.matchIndex][1], 1);
                    }
                }
                break;
            case 0x04:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    byte1 = data[offset + 2];
                    byte0 = data[offset + 3];
                    this.currentCode = byte1 & 0xFF;
                    index = 0;
                    while (index < this.codeTable.length && this.currentCode != this.codeTable[index][0]) {
                        ++index;
                    }
                    if (index < this.codeTable.length && this.currentCode != 0) {
                        this.matchIndex = index;
                    }
                    if ((byte0 & 0xFF) != 0) {
                        if (index < this.codeTable.length) {
                            CanbusKeys.setKeyState(this.codeTable[index][1], 0);
                        }
                        break;
                    } else if (index <= this.codeTable.length) {
                        CanbusKeys.setKeyState(this.codeTable[this.matchIndex][1], 1);
                    }
                }
                break;
            case 0x05:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                // When the last source has this value, the whole frame is ignored, including the
                // outside temperature.
                if (CanBusState.lastSource == 262515) {
                    return;
                }

                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                byte4 = data[offset + 6];
                byte5 = data[offset + 7];

                // Unpacks the first payload byte bit by bit; parameter 12 takes the two bits 3..2,
                // and every other field here takes one bit.
                CanbusFactory.sendParam(10, byte0 >> 7 & 1);
                CanbusFactory.sendParam(11, byte0 >> 6 & 1);
                CanbusFactory.sendParam(53, byte0 >> 5 & 1);
                CanbusFactory.sendParam(13, byte0 >> 4 & 1);
                CanbusFactory.sendParam(12, byte0 >> 2 & 3);
                CanbusFactory.sendParam(16, byte0 >> 1 & 1);
                CanbusFactory.sendParam(65, byte0 >> 0 & 1);

                CanbusFactory.sendParam(62, byte1 >> 6 & 1);
                CanbusFactory.sendParam(21, byte1 & 0xF);

                CanbusFactory.sendParam(49, byte2 >> 7 & 1);
                CanbusFactory.sendParam(18, byte2 >> 6 & 1);
                CanbusFactory.sendParam(20, byte2 >> 5 & 1);
                CanbusFactory.sendParam(19, byte2 >> 4 & 1);

                // When this persisted system property is true, the two temperature bytes are read
                // from swapped positions, offset+6 into byte3 and offset+5 into byte4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte3 = data[offset + 6];
                    byte4 = data[offset + 5];
                }
                // Raw 0 sends -2, 127 sends -3, and any value outside 13..30 and 60..84 sends -1;
                // a value inside those ranges is sent as is, with parameter 37 set to 1 for 13..30
                // and to 0 for 60..84, so raw 22 gives 37=1 and 27=22.
                value = byte3 & 0xFF;
                if (value != 0) {
                    if (value != 127) {
                        if ((value >= 13 && value <= 30) || (value >= 60 && value <= 84)) {
                            if (value >= 13 && value <= 30) {
                                CanbusFactory.sendParam(37, 1);
                            } else {
                                CanbusFactory.sendParam(37, 0);
                            }
                            CanbusFactory.sendParam(27, value);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }

                // Same encoding for the second temperature; when both are valid, parameter 37
                // keeps the value written by this one because it is written last.
                value = byte4 & 0xFF;
                if (value != 0) {
                    if (value != 127) {
                        if ((value >= 13 && value <= 30) || (value >= 60 && value <= 84)) {
                            if (value >= 13 && value <= 30) {
                                CanbusFactory.sendParam(37, 1);
                            } else {
                                CanbusFactory.sendParam(37, 0);
                            }
                            CanbusFactory.sendParam(28, value);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }

                CanbusFactory.sendParam(29, (byte5 >> 6) & 3);
                CanbusFactory.sendParam(30, (byte5 >> 2) & 3);

                // Only bit 7 of the byte at offset+8 is used.
                CanbusFactory.sendParam(66, 1 & data[offset + 8] >> 7);

                // Both branches reduce to 1000 + (raw - 40) * 10; raw 25 gives 850, and raw 65
                // gives 1250.
                if (CanBusState.isEnabled()) {
                    value = data[offset + 9] & 0xFF;
                    if (value < 40) {
                        int temp = 40 - value;
                        value = 1000 - temp * 10;
                    } else {
                        value -= 40;
                        value = 1000 + value * 10;
                    }
                    HandlerMain.tempOut(value);
                }
                break;
            case 0x07:
                if (!hasBytes(data, offset, 9)) {
                    break;
                }
                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                byte4 = data[offset + 6];
                byte5 = data[offset + 7];
                byte6 = data[offset + 8];
                // Unpacks seven payload bytes into parameters 135..163, with two-bit fields at the
                // shifts masked by 3 and single bits elsewhere.
                CanbusFactory.sendParam(135, byte0 >> 6 & 3);
                CanbusFactory.sendParam(136, byte0 >> 4 & 3);
                CanbusFactory.sendParam(137, byte0 >> 2 & 3);
                CanbusFactory.sendParam(138, byte0 >> 1 & 1);
                CanbusFactory.sendParam(139, byte0 & 1);
                CanbusFactory.sendParam(140, byte1 >> 7 & 1);
                CanbusFactory.sendParam(141, byte1 >> 6 & 1);
                CanbusFactory.sendParam(142, byte2 >> 6 & 3);
                CanbusFactory.sendParam(143, byte2 >> 4 & 3);
                CanbusFactory.sendParam(144, byte2 >> 3 & 1);
                CanbusFactory.sendParam(145, byte2 >> 2 & 1);
                CanbusFactory.sendParam(146, byte2 >> 1 & 1);
                CanbusFactory.sendParam(147, byte3 >> 7 & 1);
                CanbusFactory.sendParam(148, byte3 >> 6 & 1);
                CanbusFactory.sendParam(149, byte3 >> 4 & 1);
                CanbusFactory.sendParam(151, byte3 >> 3 & 1);
                CanbusFactory.sendParam(150, byte3 >> 2 & 1);
                CanbusFactory.sendParam(152, byte3 >> 1 & 1);
                CanbusFactory.sendParam(153, byte3 >> 0 & 1);
                CanbusFactory.sendParam(154, byte4 >> 7 & 1);
                CanbusFactory.sendParam(155, byte4 >> 5 & 3);
                CanbusFactory.sendParam(156, byte5 >> 7 & 1);
                CanbusFactory.sendParam(157, byte5 >> 6 & 1);
                CanbusFactory.sendParam(158, byte5 >> 5 & 1);
                CanbusFactory.sendParam(159, byte5 >> 4 & 1);
                CanbusFactory.sendParam(160, byte5 >> 3 & 1);
                CanbusFactory.sendParam(161, byte6 >> 7 & 1);
                CanbusFactory.sendParam(162, byte6 >> 6 & 1);
                CanbusFactory.sendParam(163, byte6 >> 5 & 1);
                break;
            case 0x08:
                if (!hasBytes(data, offset, 9)) {
                    break;
                }
                // Radar values are sent only when the bus is enabled and the first payload byte is
                // nonzero. Front sensors come from offset+6..+8 and rear sensors from
                // offset+3..+5, and each pair of middle sensors shares one byte.
                if (CanBusState.isEnabled() && (data[offset + 2] & 255) != 0) {
                    HandlerMain.radarFl(CommandPackets.encodeBrightness(data[offset + 6] & 0xFF));
                    HandlerMain.radarFml(CommandPackets.encodeBrightness(data[offset + 7] & 0xFF));
                    HandlerMain.radarFmr(CommandPackets.encodeBrightness(data[offset + 7] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeBrightness(data[offset + 8] & 255));
                    HandlerMain.radarRl(CommandPackets.encodeBrightness(data[offset + 3] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeBrightness(data[offset + 4] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeBrightness(data[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeBrightness(data[offset + 5] & 255));
                }
                break;
            case 0x09:
                if (!hasBytes(data, offset, 3)) {
                    break;
                }
                // Passes the raw signed byte, so payload values above 127 arrive as negative
                // numbers.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 127);
                break;
            case 0x0A:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                byte1 = data[offset + 3];
                // A nonzero reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, byte1 >> 7 & 1);
                    CanbusFactory.sendParam(2, byte1 >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, byte1 >> 6 & 1);
                    CanbusFactory.sendParam(2, byte1 >> 7 & 1);
                }
                CanbusFactory.sendParam(3, byte1 >> 5 & 1);
                CanbusFactory.sendParam(4, byte1 >> 4 & 1);
                CanbusFactory.sendParam(5, byte1 >> 3 & 1);
                break;
            case 0x0B:
                if (!hasBytes(data, offset, 3)) {
                    break;
                }
                // The signed byte is passed unmasked, so 0xFF arrives as -1.
                CanbusFactory.sendParam(164, data[offset + 2]);
                break;
            case 0x10:
                if (!hasBytes(data, offset, 12)) {
                    break;
                }
                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                byte4 = data[offset + 6];
                byte5 = data[offset + 7];
                byte6 = data[offset + 8];
                byte7 = data[offset + 9];
                byte8 = data[offset + 10];
                byte9 = data[offset + 11];
                // Sends the high and low nibbles of the first payload byte as two separate
                // parameters.
                CanbusFactory.sendParam(130, byte0 >> 4 & 0xF);
                CanbusFactory.sendParam(131, byte0 & 0xF);
                // Packs four bytes with the second pair in the upper half, so 01 02 03 04 gives
                // 0x03040102.
                CanbusFactory.sendParam(132, (((byte1 & 255) << 8 | byte2 & 255) & 0xFFFF | ((((byte3 & 255) << 8 | byte4 & 255) & 0xFFFF) << 16)));
                CanbusFactory.sendParam(133, byte5 << 8 & 0xFF00 | byte6 & 255);
                hours = byte7 & 0xFF;
                // Masked bytes are already in 0..255, so only the upper clamps can change them;
                // the string has no zero padding, so 5, 7, 9 gives "5:7:9".
                if (hours > 18) hours = 18;
                if (hours < 0) hours = 0;
                minutes = byte8 & 0xFF;
                if (minutes > 59) minutes = 59;
                if (minutes < 0) minutes = 0;
                seconds = byte9 & 0xFF;
                if (seconds > 59) seconds = 59;
                if (seconds < 0) seconds = 0;
                CanbusFactory.sendStringParam(134, hours + ":" + minutes + ":" + seconds);
                break;
            case 0x11:
                if (!hasBytes(data, offset, 5)) {
                    break;
                }
                byte2 = data[offset + 2];
                byte3 = data[offset + 3];
                byte4 = data[offset + 4];
                int first = byte2 & 255;
                // The masks keep only the low byte, so second equals the byte at offset+4.
                int second = (byte3 & 65280 | byte4 & 255) & 255;
                StringBuilder text = new StringBuilder();
                // The loop reads pairs up to index end, which stays within data; with offset 0 and
                // length 11, end is 8, and characters come from bytes 5-6 and 7-8.
                int end = Math.min(offset + length - 3, data.length - 1);
                // Two bytes per character, high byte first
                for (int pos = offset + 5; pos < end; ++pos) {
                    int ch = (data[pos++] & 255) << 8 | data[pos] & 255;
                    text.append((char) ch);
                }
                CanbusFactory.sendIntArrayString(129, new int[]{first, second}, text.toString());
                break;
            case 0x17:
                if (!hasBytes(data, offset, 9)) {
                    break;
                }
                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                byte4 = data[offset + 6];
                byte5 = data[offset + 7];
                byte6 = data[offset + 8];
                // Unpacks seven payload bytes into parameters 97..116, with two-bit fields where
                // the mask is 3.
                CanbusFactory.sendParam(108, byte0 >> 6 & 3);
                CanbusFactory.sendParam(109, byte0 >> 4 & 3);
                CanbusFactory.sendParam(110, byte0 >> 2 & 3);
                CanbusFactory.sendParam(97, byte0 >> 1 & 1);
                CanbusFactory.sendParam(98, byte1 >> 6 & 1);
                CanbusFactory.sendParam(116, byte1 >> 5 & 1);
                CanbusFactory.sendParam(99, byte1 >> 4 & 1);
                CanbusFactory.sendParam(105, byte2 >> 6 & 3);
                CanbusFactory.sendParam(106, byte2 >> 4 & 3);
                CanbusFactory.sendParam(100, byte2 >> 2 & 1);
                CanbusFactory.sendParam(101, byte2 >> 1 & 1);
                CanbusFactory.sendParam(102, byte3 >> 7 & 1);
                CanbusFactory.sendParam(103, byte3 >> 6 & 1);
                CanbusFactory.sendParam(112, byte3 >> 3 & 1);
                CanbusFactory.sendParam(104, byte3 >> 2 & 1);
                CanbusFactory.sendParam(111, byte3 >> 1 & 1);
                CanbusFactory.sendParam(107, 3 & byte4 >> 5);
                CanbusFactory.sendParam(113, byte5 & 0xF);
                CanbusFactory.sendParam(114, byte6 >> 6 & 1);
                CanbusFactory.sendParam(115, byte6 >> 5 & 1);
                break;
            case 0x18:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                // Unpacks four payload bytes into parameters 117..127.
                CanbusFactory.sendParam(117, byte0 >> 6 & 3);
                CanbusFactory.sendParam(121, byte0 >> 4 & 3);
                CanbusFactory.sendParam(122, byte0 >> 2 & 3);
                CanbusFactory.sendParam(123, byte0 & 3);
                CanbusFactory.sendParam(124, byte1 >> 6 & 3);
                CanbusFactory.sendParam(118, byte1 >> 5 & 1);
                CanbusFactory.sendParam(119, byte1 >> 4 & 1);
                CanbusFactory.sendParam(120, byte1 >> 3 & 1);
                CanbusFactory.sendParam(125, byte2 >> 7 & 1);
                CanbusFactory.sendParam(126, byte2 >> 6 & 1);
                CanbusFactory.sendParam(127, byte3 >> 7 & 1);
                break;
            // Unlike 0x05, both temperatures here are sent as raw signed bytes without range
            // encoding.
            case 0x55:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                byte0 = data[offset + 2];
                byte1 = data[offset + 3];
                byte2 = data[offset + 4];
                byte3 = data[offset + 5];
                byte4 = data[offset + 6];
                byte5 = data[offset + 7];
                value = data[offset + 9] & 0xFF;
                CanbusFactory.sendParam(27, byte0);
                CanbusFactory.sendParam(28, byte1);
                CanbusFactory.sendParam(21, byte2 & 0xF);
                // The upper nibble selects the air-flow combination, and the mode itself is also
                // sent as parameter 77; for example, mode 4 sets window and body, and modes 8..15
                // clear all four flags.
                mode = byte2 >> 4 & 0xF;
                switch (mode) {
                    case 0:
                        blowAuto = 1;
                        blowWindow = 0;
                        blowFoot = 0;
                        blowBody = 0;
                        break;
                    case 1:
                        blowAuto = 0;
                        blowWindow = 0;
                        blowFoot = 1;
                        blowBody = 0;
                        break;
                    case 2:
                        blowAuto = 0;
                        blowWindow = 0;
                        blowFoot = 1;
                        blowBody = 1;
                        break;
                    case 3:
                        blowAuto = 0;
                        blowWindow = 0;
                        blowFoot = 0;
                        blowBody = 1;
                        break;
                    case 4:
                        blowAuto = 0;
                        blowWindow = 1;
                        blowFoot = 0;
                        blowBody = 1;
                        break;
                    case 5:
                        blowAuto = 0;
                        blowWindow = 1;
                        blowFoot = 1;
                        blowBody = 0;
                        break;
                    case 6:
                        blowAuto = 0;
                        blowWindow = 1;
                        blowFoot = 0;
                        blowBody = 0;
                        break;
                    case 7:
                        blowAuto = 0;
                        blowWindow = 1;
                        blowFoot = 1;
                        blowBody = 1;
                        break;
                    default:
                        blowAuto = 0;
                        blowWindow = 0;
                        blowFoot = 0;
                        blowBody = 0;
                        break;
                }
                CanbusFactory.sendParam(49, blowAuto);
                CanbusFactory.sendParam(18, blowWindow);
                CanbusFactory.sendParam(19, blowFoot);
                CanbusFactory.sendParam(20, blowBody);
                CanbusFactory.sendParam(77, mode);
                CanbusFactory.sendParam(29, byte3 >> 0 & 3);
                CanbusFactory.sendParam(31, byte3 >> 2 & 3);
                CanbusFactory.sendParam(30, byte3 >> 4 & 3);
                CanbusFactory.sendParam(32, byte3 >> 6 & 3);
                CanbusFactory.sendParam(13, byte4 & 1);
                CanbusFactory.sendParam(11, byte4 >> 1 & 1);
                CanbusFactory.sendParam(62, byte4 >> 2 & 1);
                CanbusFactory.sendParam(65, byte4 >> 5 & 1);
                CanbusFactory.sendParam(16, byte4 >> 6 & 1);
                CanbusFactory.sendParam(12, 3 & byte5 >> 1);
                // Values 0..89 give (value - 20) * 10 + 1000, so 45 gives 1250; values of 90 or
                // more send no outside temperature.
                if (value >= 0 && value < 90) {
                    value -= 20;
                    HandlerMain.tempOut(value * 10 + 1000);
                }
                break;
            case 0x57:
                // The payload after the two header bytes is decoded with the platform default
                // charset, and length must cover the whole frame from offset.
                if (length < 2 || !hasBytes(data, offset, length)) {
                    break;
                }
                CanbusFactory.sendText(new String(data, offset + 2, length - 2));
                break;
            case 0x71:
                if (length < 2 || !hasBytes(data, offset, length)) {
                    break;
                }
                CanbusFactory.sendText(new String(data, offset + 2, length - 2));
                break;
        }
    }

    /**
     * Mirrors in(), removing every subscription and the periodic listener before sending state 0;
     * the sender stays in senders.
     */
    @Override
    public void out() {
        EventMain.NE_LANGUAGE.removeNotify(this.initTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.resetTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.resetTask);
        EventMain.NE_APP_ID.removeNotify(this.resetTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.resetTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.resetTask);
        CanbusKeys.removeListener(this.periodicTask);
        this.sendState(0);
    }

    /**
     * Only acts when the bus is enabled and menuFlag is 1; the periodic task may overwrite the
     * result on its next run.
     */
    @Override
    public void vol2Ic(int value) {
        if (CanBusState.isEnabled() && this.settings.menuFlag == 1) {
            targetLevel = levelCodes[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    // Collects incoming bytes and hands every frame starting with 0x55 to parseFrame
    @Override
    public void onReceive(byte[] arr) {
        // Every non-null chunk is logged in hex before any parsing.
        if (arr != null) {
            DebugView.getInstance().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(arr, 0, arr.length));
        }

        if (arr != null && arr.length > 0) {
            // When the new chunk would not fit, all buffered bytes and scan state are discarded,
            // and the chunk is stored from index 0.
            if (this.bufferLength + arr.length > 1024) {
                this.bufferLength = 0;
                this.frameStart = 0;
                this.frameLength = 0;
            }

            System.arraycopy(arr, 0, this.buffer, this.bufferLength, arr.length);
            this.bufferLength += arr.length;
            // A frame found earlier but still incomplete has already been shifted to index 0, so
            // it is handled only once more than frameLength bytes are present; until then the
            // method returns without scanning.
            if (this.frameLength != 0) {
                if (this.frameLength >= this.bufferLength) {
                    return;
                }

                byte header = this.buffer[0];

                for (int pos = 2; pos < this.frameLength; ++pos) {
                    byte current = this.buffer[pos];
                }

                this.onHandle(this.buffer, 0, this.buffer[1] + 2);
                // Scanning resumes just past the pending frame's last byte.
                this.frameStart = this.frameLength + 1;
                this.frameLength = 0;
            }

            // Stopping two bytes short ensures both the header and the length byte are present
            // before buffer[start+1] is read.
            int limit = this.bufferLength - 2;
            int start;

            while (true) {
                start = this.frameStart;
                if (start >= limit) {
                    break;
                }
                // 85 is the 0x55 header byte; any other byte is skipped one at a time.
                if (this.buffer[start] == 85) {
                    if (this.frameLength > 512) {
                        this.frameLength = 0;
                    } else {
                        // Index of the frame's last byte, since a frame holds the header, the
                        // length byte and that many further bytes; with start 3 and length 6 this
                        // gives 10, and with bufferLength 10 the frame is incomplete and kept as
                        // relative length 7.
                        this.frameLength = start + (this.buffer[start + 1] & 0xFF) + 1;
                        if (this.frameLength >= this.bufferLength) {
                            this.frameLength -= start;
                            break;
                        }

                        byte lengthByte = this.buffer[start + 1];

                        for (int pos = start + 2; pos < this.frameLength; ++pos) {
                            byte current = this.buffer[pos];
                        }

                        // Hands over the frame with its header at the offset, so onHandle finds
                        // the command id at the offset and the payload at offset+2.
                        this.onHandle(this.buffer, this.frameStart, this.buffer[this.frameStart + 1] + 2);
                        // Jumps to the frame's last byte, and the increment below then moves past
                        // it.
                        this.frameStart = this.frameLength;
                        this.frameLength = 0;
                    }
                }
                ++this.frameStart;
            }

            // Drops everything before the scan stop point, such as handled frames and skipped
            // bytes, so an incomplete frame ends up at index 0.
            if (start != 0) {
                this.bufferLength -= start;
                if (this.bufferLength != 0) {
                    System.arraycopy(this.buffer, start, this.buffer, 0, this.bufferLength);
                }

                this.frameStart = 0;
            }

        }
    }

    /**
     * Immediately pushes the current value of a slot in 0..0xA4 to the caller; other slot ids are
     * ignored.
     */
    @Override
    public void register(IModuleCallback request, int slotId, int mask) {
        if (slotId >= 0 && slotId < 0xA5) {
            ModuleCallbackList.update(request, slotId, CanBusState.slotValues[slotId]);
        }
    }

    @Override
    public ModuleObject get(int mode, int[] intArr, float[] floatArr, String[] strArr) {
        // Always returns null for every mode.
        return null;
    }

    /**
     * Written as offset <= length - count so that offset + count cannot overflow; with a length of
     * 10, offset 2 and count 8 pass, while count 9 fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Sends a single-byte state; in() sends 1 and out() sends 0.
     */
    public final void sendState(int state) {
        ToolkitDev.writeMcu(0xE3, 0x81, 1, state);
    }

    /**
     * Inverts the value, so 0 sends flag 1 and any other value sends 0.
     */
    public final void sendFlag(int value) {
        int flag = value == 0 ? 1 : 0;
        ToolkitDev.writeMcu(0xE3, -102, 1, flag);
    }

    /**
     * Moves currentLevel one step toward targetLevel per call, so going from 5 to 8 takes three
     * calls. A change resets tickCount, which postpones the forced update in periodicTask, and the
     * send is scheduled even when the levels are already equal.
     */
    public final synchronized void stepLevel()  {
        if (this.settings.menuFlag == 0) {
            return;
        }

        if (currentLevel < targetLevel) {
            ++currentLevel;
            this.tickCount = 0;
        } else if (currentLevel > targetLevel) {
            --currentLevel;
            this.tickCount = 0;
        } else {
            currentLevel = targetLevel;
        }

        sendDelayed(1, currentLevel, right, left, levelRear, levelMiddle, levelFront);
    }

    /**
     * Does nothing when no sender exists for the event id.
     */
    public static void sendDelayed(int event, int level, int right, int left, int rear, int middle, int front) {
        CanbusModule.DelayedSender s = senders.get(event);
        if (s != null) {
            s.scheduleSend(level, right, left, rear, middle, front);
        }
    }

    /**
     * Replaces any existing sender under key 1, so each qualifying in() call starts with a new
     * sender that has no pending send.
     */
    public final void init() {
        senders.put(1, new CanbusModule.DelayedSender(1, 100));
    }

    /**
     * Both calls feed the same sender within one delay window, so the single write carries
     * sendLevels' values, with targetLevel rather than currentLevel.
     */
    public final void updateAll() {
        this.stepLevel();
        this.sendLevels();
    }

    /**
     * Sends targetLevel rather than the stepped currentLevel, and does nothing while backFlag is
     * 0.
     */
    public final synchronized void sendLevels() {
        if (this.settings.backFlag == 0) {
            return;
        }

        sendDelayed(1, targetLevel, right, left, levelRear, levelMiddle, levelFront);
    }

    /**
     * Run by CanbusKeys after in() registers it; it does nothing while the bus is disabled.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.isEnabled()) {
                ++CanbusModule.this.tickCount;
                // Every tenth run forces a step and send, even when nothing has changed.
                if (CanbusModule.this.tickCount == 10) {
                    CanbusModule.this.tickCount = 0;
                    CanbusModule.this.updateAll();
                }

                // With pollLimit above 100, one run in every pollLimit/100 returns before the
                // level updates below.
                if (CanbusModule.this.pollLimit > 100) {
                    ++CanbusModule.this.cycleCount;
                    if (CanbusModule.this.cycleCount == CanbusModule.this.pollLimit / 100) {
                        CanbusModule.this.cycleCount = 0;
                        return;
                    }
                }

                int accOn = DataMain.sAccOn;
                int mcuOn = DataMain.sMcuOn;
                int loopIndex = DataSound.sMuteSrc;

                // The target falls to level 0 when ACC or the MCU reports off, or when the mute
                // source is 1; otherwise it follows the source volume clamped to 0..36.
                if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                    CanbusModule.targetLevel = CanbusModule.levelCodes[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                } else {
                    CanbusModule.targetLevel = CanbusModule.levelCodes[0];
                }

                // Moves only one step per run, so large volume jumps ramp over several runs.
                if (CanbusModule.this.settings.menuFlag == 1
                        && CanbusModule.currentLevel != CanbusModule.targetLevel) {
                    CanbusModule.this.stepLevel();
                }

                // EQ levels are refreshed first and sent only on change; the sent* copies are
                // updated before the send.
                if (CanbusModule.this.settings.backFlag == 1) {
                    CanbusModule.this.eq2Ic(null);
                    if (CanbusModule.sentFrontLevel != CanbusModule.levelFront
                            || CanbusModule.sentMiddleLevel != CanbusModule.levelMiddle
                            || CanbusModule.sentRearLevel != CanbusModule.levelRear) {
                        CanbusModule.sentFrontLevel = CanbusModule.levelFront;
                        CanbusModule.sentMiddleLevel = CanbusModule.levelMiddle;
                        CanbusModule.sentRearLevel = CanbusModule.levelRear;
                        CanbusModule.this.sendLevels();
                    }
                }

                // Fade and balance follow the same pattern as EQ, and either path schedules the
                // same coalesced write.
                if (CanbusModule.this.settings.showFlag == 1) {
                    CanbusModule.this.field2Ic(null);
                    if (CanbusModule.sentLeft != CanbusModule.left || CanbusModule.sentRight != CanbusModule.right) {
                        CanbusModule.sentLeft = CanbusModule.left;
                        CanbusModule.sentRight = CanbusModule.right;
                        CanbusModule.this.sendLevels();
                    }
                }
            }
        }
    };

    // Coalesces level updates and sends the latest values after a delay
    public static class DelayedSender implements Runnable {
        /**
         * Latest values handed to scheduleSend; each call overwrites them, and run reads them.
         */
        public int level;
        public int right;
        public int left;
        public int front;
        public int rear;
        public int middle;
        /**
         * True between posting and running, which blocks a second post in the meantime.
         */
        public boolean pending = false;
        public final int key;
        /**
         * Wait in milliseconds before the write; init() uses 100.
         */
        public final int delayMs;

        public DelayedSender(int key, int delayMs) {
            this.key = key;
            this.delayMs = delayMs;
        }

        /**
         * Every call stores its values, but only the first call in a window posts, so level 3 and
         * then level 4 within 100 ms produce one write with level 4.
         */
        public synchronized void scheduleSend(int level, int right, int left, int rear, int middle, int front) {
            this.level = level;
            this.right = right;
            this.left = left;
            this.rear = rear;
            this.middle = middle;
            this.front = front;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, (long) this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // The payload order is level, right, left, front, middle, rear, then a zero byte,
            // which differs from the parameter order of scheduleSend. Both methods are
            // synchronized, so a scheduleSend during the write waits and then posts anew.
            ToolkitDev.writeMcu(0xE3, 0x93, 7, level, right, left, front, middle, rear, 0);
            this.pending = false;
        }
    }

}
