/*
 * Keeps values on a CAN-connected unit in step with targets derived from EqState, and forwards
 * climate data and display text over the bus. parseFrame stores the values the bus reports into
 * static fields, while applySettings and the setters turn EqState values into targets through
 * lookup tables. pollRunnable, registered in onInit, compares each reported value with its target
 * and, on a mismatch, calls a send method. That method hands the target to the DelayedSender for
 * its id, so repeated requests within 100 ms leave as one message. init must run first, because
 * dispatch ignores ids that have no sender.
 */
package module.canbus;

import android.os.SystemProperties;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import dvd.DiscState;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import radio.RadioEvents;
import radio.RadioState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.settings.DataState;
import app.settings.MainControl;
import tuner.TunerState;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;

public class ClimateCanController extends BaseModule {
    /**
     * Reported values from the -90 frame (byte offsets 5 to 7, clamped to 6..26); the poll
     * compares them with zoneOneLevel, zoneTwoLevel and zoneThreeLevel.
     */
    public static int seatLevelA;
    public static int seatLevelB;
    public static int seatLevelC;
    /**
     * 37 entries, so indices 0..36 match the clamp used by setTempValue and the poll; for example
     * channelCount 12 maps to 20, and channelCount 50 is clamped to 36 and maps to 45.
     */
    public static final int[] levelTable = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
    /**
     * 11 entries, read at indices 0..10; for example targetValues[0] of 14 is shifted to 7 and
     * yields 19.
     */
    public static final int[] zoneLevelTable = {6, 8, 10, 13, 15, 16, 17, 19, 22, 24, 26};
    /**
     * 17 entries, read at indices 0..16; for example lineWidth 5 yields 12.
     */
    public static final int[] tempTable = {6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 22, 23, 24, 25, 26};
    /**
     * Static and shared by every instance; filled only by init with ids 1 to 6, so until init
     * runs, dispatchToSender finds nothing and sends nothing.
     */
    public static final SparseObjectArray<DelayedSender> senders = new SparseObjectArray<>();
    /**
     * Target value that sendLevel transmits; both setTempValue and every poll tick rewrite it.
     */
    public static int level = 0;
    /**
     * Value reported by the -90 frame at offset+2, clamped to 0..45; the poll resends level while
     * the two differ.
     */
    public static int mode = 0;
    public static int zoneOneLevel = 0;
    public static int zoneThreeLevel = 0;
    public static int zoneTwoLevel = 0;
    public static int frontTemp = 0;
    public static int leftTemp = 0;
    public static int rearTemp = 0;
    public static int rightTemp = 0;
    /**
     * Nothing in this class raises it, so each run of pendingTicksDecrement finds it at zero and
     * sends a display frame at once.
     */
    public int pendingTicks = 0;
    public Runnable pendingTicksDecrement = new Runnable() {
        @Override
        public void run() {
            // Decrements only while positive, so the counter never goes below zero.
            if (ClimateCanController.this.pendingTicks > 0) {
                ClimateCanController climate = ClimateCanController.this;
                climate.pendingTicks--;
            }
            if (ClimateCanController.this.pendingTicks == 0) {
                sendDisplayFrame();
            }
        }
    };
    public int pollCount = 0;
    /**
     * Registered on EqChannels.timerD in onInit, so a timer event forces a level send whether or
     * not mode already matches.
     */
    public Runnable sendTempRunnable = new Runnable() {
        @Override
        public void run() {
            ClimateCanController.this.sendLevel();
        }
    };
    /**
     * Poll period in milliseconds, used only to choose how often a tick is skipped.
     */
    public int pollInterval = 200;
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // With an interval above 100 ms every (interval / 100)-th tick is skipped
            if (ClimateCanController.this.pollInterval > 100) {
                ClimateCanController.this.pollCount++;
                // With the default 200, the threshold is 2, so the counter resets and skips on
                // every second tick; at 100 or below no tick is skipped.
                if (ClimateCanController.this.pollCount == ClimateCanController.this.pollInterval / 100) {
                    ClimateCanController.this.pollCount = 0;
                    return;
                }
            }
            // The level target follows channelCount only while both DataState flags are non-zero
            // and loopIndex is not 1; otherwise it falls to levelTable[0], which is 0.
            if (DataState.accOn != 0 && DataState.mcuOn != 0 && EqState.loopIndex != 1) {
                ClimateCanController.setLevel(ClimateCanController.levelTable[IntClamp.clamp(EqState.channelCount, 0, 36)]);
            } else {
                ClimateCanController.setLevel(ClimateCanController.levelTable[0]);
            }
            // Resends until the bus reports a mode equal to the target; each send is deferred 100
            // ms by its DelayedSender, so a mismatch that lasts several ticks produces at most one
            // message per 100 ms.
            if (ClimateCanController.this.settings.levelEnabled == 1 && getMode() != getLevel()) {
                ClimateCanController.this.sendLevel();
            }
            if (ClimateCanController.this.settings.zoneEnabled == 1) {
                if (getSeatLevelA() != getZoneOneLevel()) {
                    ClimateCanController.this.sendZoneOne();
                }
                if (getSeatLevelB() != getZoneTwoLevel()) {
                    ClimateCanController.this.sendZoneTwo();
                }
                if (getSeatLevelC() != getZoneThreeLevel()) {
                    ClimateCanController.this.sendZoneThree();
                }
            }
            // leftTemp and rightTemp come from the -90 frame and are compared with the frontTemp
            // and rearTemp targets set by setRearLevel.
            if (ClimateCanController.this.settings.tempEnabled == 1) {
                if (getLeftTemp() != getFrontTemp()) {
                    ClimateCanController.this.sendFrontTemp();
                }
                if (getRightTemp() != getRearTemp()) {
                    ClimateCanController.this.sendRearTemp();
                }
            }
        }
    };

    @Override
    public void onInit() {
        // Tests the upper 16 bits of lastSource; for example 131077 gives 2 and takes this branch.
        if (((CanBusState.lastSource >> 16) & 65535) == 2) {
            this.settings.auxEnabled = 0;
            this.settings.primaryEnabled = 1;
            this.settings.secondaryEnabled = 1;
            this.settings.levelEnabled = 1;
            this.settings.tempEnabled = 1;
            this.settings.zoneEnabled = 1;
            if (CanBusState.isEnabled()) {
                // init must come before applySettings and before the poll is registered, because
                // the send methods reach the bus only through the senders that init creates.
                init();
                CanbusKeys.addCallback(this.pollRunnable);
                applySettings();
                EqChannels.timerD.addListener(this.sendTempRunnable, 1);
            }
        } else {
            this.settings.auxEnabled = 0;
            this.settings.primaryEnabled = 1;
            this.settings.secondaryEnabled = 1;
            this.settings.levelEnabled = 0;
            this.settings.tempEnabled = 0;
            this.settings.zoneEnabled = 0;
        }
        // Display refresh hooks are registered whenever the bus is enabled, regardless of the
        // lastSource branch.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.pendingTicksDecrement);
            RadioEvents.bandChanged.addListener(this.pendingTicksDecrement, 1);
            RadioEvents.frequencyChanged.addListener(this.pendingTicksDecrement, 1);
        }
        CanSender.sendMcuData(227, 2, 36, 33, 9);
    }

    /**
     * The null arguments are never read, since all three setters take their inputs from EqState.
     */
    public final void applySettings() {
        setTempValue(EqState.channelCount);
        setFanLevel((int[]) null);
        setRearLevel((int[]) null);
    }

    @Override
    public void setTempValue(int level2) {
        // When the bus is off or the level flag is 0, level keeps its previous value.
        if (CanBusState.isEnabled() && this.settings.levelEnabled == 1) {
            level = levelTable[IntClamp.clamp(level2, 0, 36)];
        }
    }

    @Override
    public void setFanLevel(int[] bytes) {
        if (CanBusState.isEnabled() && this.settings.zoneEnabled == 1) {
            // Each target halves the EqState value, clamps it to 0..10 and looks it up in
            // zoneLevelTable.
            zoneOneLevel = zoneLevelTable[IntClamp.clamp(EqState.targetValues[0] >> 1, 0, 10)];
            zoneTwoLevel = zoneLevelTable[IntClamp.clamp(EqState.targetValues[1] >> 1, 0, 10)];
            zoneThreeLevel = zoneLevelTable[IntClamp.clamp(EqState.targetValues[2] >> 1, 0, 10)];
        }
    }

    @Override
    public void setRearLevel(int[] bytes) {
        if (CanBusState.isEnabled() && this.settings.tempEnabled == 1) {
            // Both values are clamped to 0..16 and looked up in tempTable.
            frontTemp = tempTable[IntClamp.clamp(EqState.lineWidth, 0, 16)];
            rearTemp = tempTable[IntClamp.clamp(EqState.jitterLimit, 0, 16)];
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.pendingTicksDecrement);
        RadioEvents.bandChanged.removeListener(this.pendingTicksDecrement);
        RadioEvents.frequencyChanged.removeListener(this.pendingTicksDecrement);
        CanbusKeys.removeCallback(this.pollRunnable);
        EqChannels.timerD.removeListener(this.sendTempRunnable);
    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override
    public void registerCallbackWithMask(Request request, int pos, int mask) {
        // slotValues is read only for positions 0..97; any other position sends nothing.
        if (pos >= 0 && pos < 98) {
            ModuleCallbackList.sendInts(request, pos, CanBusState.slotValues[pos]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte temp0;
        // The command byte is compared as a signed byte, so -90 matches the raw value 166.
        switch (data[offset + 1]) {
            case -90:
                if (CanBusState.isEnabled()) {
                    byte lr = data[offset + 2];
                    byte lt = data[offset + 3];
                    byte rt = data[offset + 4];
                    byte rr = data[offset + 5];
                    byte m = data[offset + 6];
                    byte lout = data[offset + 7];
                    // Every reported field is masked to 0..255 before clamping; the seat and
                    // temperature fields are clamped to 6..26, which matches the range of
                    // tempTable.
                    mode = IntClamp.clamp(lr & 255, 0, 45);
                    leftTemp = IntClamp.clamp(rt & 255, 6, 26);
                    rightTemp = IntClamp.clamp(lt & 255, 6, 26);
                    seatLevelA = IntClamp.clamp(rr & 255, 6, 26);
                    seatLevelB = IntClamp.clamp(m & 255, 6, 26);
                    seatLevelC = IntClamp.clamp(lout & 255, 6, 26);
                    return;
                }
                return;
            case 49:
                byte b0 = data[offset + 2];
                byte mode2 = data[offset + 6];
                byte wind2 = data[offset + 7];
                // Byte offset+2 packs flags: bit 7 goes to parameter 16, bit 6 to 10, bit 3 to 13,
                // bit 2 to 14, and the low two bits to 11.
                int circ = (b0 >> 7) & 1;
                int aqs = (b0 >> 6) & 1;
                int ac = (b0 >> 3) & 1;
                int defFront = (b0 >> 2) & 1;
                int blowMode = b0 & 3;
                CanbusFactory.sendParam(16, circ);
                CanbusFactory.sendParam(10, aqs);
                CanbusFactory.sendParam(13, ac);
                CanbusFactory.sendParam(14, defFront);
                CanbusFactory.sendParam(11, blowMode);
                int face = 0;
                int feet = 0;
                int defrost = 0;
                // Any mode value not listed leaves face, feet and defrost all at 0.
                switch (mode2) {
                    case 2:
                        face = 1;
                        break;
                    case 3:
                        defrost = 1;
                        break;
                    case 5:
                        feet = 1;
                        defrost = 1;
                        break;
                    case 6:
                        feet = 1;
                        break;
                    case 12:
                        face = 1;
                        defrost = 1;
                        break;
                }
                CanbusFactory.sendParam(18, face);
                CanbusFactory.sendParam(19, feet);
                CanbusFactory.sendParam(20, defrost);
                // wind2 is passed as a signed byte, so raw values above 127 arrive negative.
                CanbusFactory.sendParam(21, wind2);
                byte temp02 = data[offset + 8];
                byte temp1 = data[offset + 9];
                // When the property is true, the two temperature bytes swap places before they are
                // forwarded as parameters 27 and 28.
                boolean reversetemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reversetemp) {
                    temp0 = data[offset + 9];
                    temp1 = data[offset + 8];
                } else {
                    temp0 = temp02;
                }
                // Raw -2 is forwarded as -2 and raw -1 as -3; every other value is forwarded
                // unsigned, 0..255.
                if (temp0 == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp0 == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temp0 & 255);
                }
                if (temp1 == -2) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp1 == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temp1 & 255);
                }
                if (CanBusState.isEnabled()) {
                    // Raw value is in 0.5 degree steps with a 40 degree offset; result is tenths of a degree plus 1000
                    int outsideRaw = data[offset + 13] & 255;
                    // Both branches give raw*5 + 600; for example raw 90 gives 1050 and raw 79
                    // gives 995.
                    int outsideTemper = outsideRaw >= 80 ? ((((outsideRaw / 2) * 10) + ((outsideRaw % 2) * 5)) - 400) + 1000 : 1000 - (400 - (((outsideRaw / 2) * 10) + ((outsideRaw % 2) * 5)));
                    // Only raw 0 gives exactly 600, so that is the one value that is not
                    // forwarded.
                    if (outsideTemper > 600) {
                        MainControl.setOutsideTemperature(outsideTemper);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Merges bursts of requests for one id: the first scheduleSend posts a single delayed run, and
     * later calls before it fires only replace the value, so the run sends the latest value.
     */
    public static class DelayedSender implements Runnable {
        public final int id;
        public final int delayMs;
        public boolean scheduled = false;
        public int value;

        public DelayedSender(int id2, int delayMs2) {
            this.id = id2;
            this.delayMs = delayMs2;
        }

        public synchronized void scheduleSend(int value2) {
            this.value = value2;
            // For example, three calls within 100 ms with values 4, 6 and 9 post one run, which
            // sends 9.
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, (long) this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            CanSender.sendMcuData(227, 2, 173, this.id, this.value);
            // scheduled is cleared only after the send, and both methods lock the same sender, so
            // a scheduleSend cannot slip in between the send and the reset.
            this.scheduled = false;
        }
    }

    public static void dispatchToSender(int id, int value) {
        // A missing sender, because init has not run or the id is unknown, drops the request
        // without any error.
        DelayedSender sender = senders.get(id);
        if (sender != null) {
            sender.scheduleSend(value);
        }
    }

    /**
     * Each send method is gated by its settings flag and locks the controller; the actual transmit
     * happens later on the KeepAliveHandler's thread.
     */
    public final synchronized void sendFrontTemp() {
        if (this.settings.tempEnabled != 0) {
            dispatchToSender(3, frontTemp);
        }
    }

    public final synchronized void sendRearTemp() {
        if (this.settings.tempEnabled != 0) {
            dispatchToSender(2, rearTemp);
        }
    }

    public final synchronized void sendZoneOne() {
        if (this.settings.zoneEnabled != 0) {
            dispatchToSender(4, zoneOneLevel);
        }
    }

    public final synchronized void sendZoneTwo() {
        if (this.settings.zoneEnabled != 0) {
            dispatchToSender(5, zoneTwoLevel);
        }
    }

    public final synchronized void sendZoneThree() {
        if (this.settings.zoneEnabled != 0) {
            dispatchToSender(6, zoneThreeLevel);
        }
    }

    public final synchronized void sendLevel() {
        if (this.settings.levelEnabled != 0) {
            dispatchToSender(1, level);
        }
    }

    /**
     * Creates a new sender for each of ids 1 to 6, each with a 100 ms delay, and replaces any
     * sender already stored under that id.
     */
    public final void init() {
        senders.put(3, new DelayedSender(3, 100));
        senders.put(2, new DelayedSender(2, 100));
        senders.put(4, new DelayedSender(4, 100));
        senders.put(6, new DelayedSender(6, 100));
        senders.put(5, new DelayedSender(5, 100));
        senders.put(1, new DelayedSender(1, 100));
    }

    // Builds a 15-character display line (blank-filled) for the current source and sends it prefixed with 227
    public static void sendDisplayFrame() {
        // Characters are ASCII codes: 32 is a space, and 48 plus a digit gives that digit.
        int[] frame = new int[15];
        for (int i = 0; i < 15; i++) {
            frame[i] = 32;
        }
        frame[0] = 13;
        frame[1] = 210;
        frame[2] = computeDisplayCode();
        switch (DataState.currentApp) {
            case 1: {
                int band = RadioState.band;
                // Bands 65536 to 65538 take the else branch, which adds a decimal point and MHz;
                // any other band prints five digits and KHz, with leading zeros blanked.
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    int freq = RadioState.frequency;
                    // For example, frequency 1530 prints as two spaces followed by 530KHz, because
                    // both the ten-thousands digit and the thousands digit are 0 and become
                    // blanks.
                    frame[3] = freq / 10000 == 0 ? 32 : (freq / 10000) + 48;
                    frame[4] = (freq % 10000) / 1000 == 0 ? 32 : ((freq % 10000) / 1000) + 48;
                    frame[5] = ((freq % 1000) / 100) + 48;
                    frame[6] = ((freq % 100) / 10) + 48;
                    frame[7] = (freq % 10) + 48;
                    frame[8] = 75;
                    frame[9] = 104;
                    frame[10] = 122;
                } else {
                    // For example, frequency 10170 prints as 101.70MHz.
                    int freq = RadioState.frequency;
                    frame[3] = freq / 10000 == 0 ? 32 : (freq / 10000) + 48;
                    frame[4] = ((freq % 10000) / 1000) + 48;
                    frame[5] = ((freq % 1000) / 100) + 48;
                    frame[6] = 46;
                    frame[7] = ((freq % 100) / 10) + 48;
                    frame[8] = (freq % 10) + 48;
                    frame[9] = 77;
                    frame[10] = 104;
                    frame[11] = 122;
                }
                break;
            }
            case 4:
                if (DiscState.playing != 0) {
                    frame[3] = 84;
                    // The track number is reduced modulo 10000 to four digits, and the minutes
                    // modulo 60, so hours are dropped: 3725 seconds shows 02 05.
                    int track = DiscState.track % 10000;
                    frame[4] = (track / 1000) + 48;
                    frame[5] = ((track % 1000) / 100) + 48;
                    frame[6] = ((track % 100) / 10) + 48;
                    frame[7] = (track % 10) + 48;
                    int seconds = DiscState.elapsedSeconds;
                    int minutes = (seconds / 60) % 60;
                    frame[8] = 32;
                    frame[9] = (minutes / 10) + 48;
                    frame[10] = (minutes % 10) + 48;
                    frame[11] = 32;
                    int secs = seconds % 60;
                    frame[12] = (secs / 10) + 48;
                    frame[13] = (secs % 10) + 48;
                }
                break;
            case 6:
                if (TunerState.active == 1) {
                    int channel = TunerState.channel;
                    // Leading digits of the channel and of frequency/100 are left as spaces when
                    // they are zero.
                    if (channel / 10 > 0) {
                        frame[3] = (channel / 10) + 48;
                    }
                    frame[4] = (channel % 10) + 48;
                    frame[5] = 45;
                    int freq = TunerState.frequency / 100;
                    if (freq / 10000 > 0) {
                        frame[6] = (freq / 10000) + 48;
                    }
                    frame[7] = ((freq % 10000) / 1000) + 48;
                    frame[8] = (freq % 1000 / 100) + 48;
                    frame[9] = 46;
                    frame[10] = (freq % 100 / 10) + 48;
                    frame[11] = ((freq % 10) / 1) + 48;
                    frame[12] = 77;
                    frame[13] = 104;
                    frame[14] = 122;
                }
                break;
            case 8:
            case 9:
                if (DataState.playing != 0) {
                    // Shows h, mm and ss followed by a four-digit track number; for example 3725
                    // seconds gives 1, 02 and 05.
                    int secAll = DataState.playSeconds;
                    frame[3] = (secAll / 3600) + 48;
                    frame[4] = ((secAll % 3600) / 60 / 10) + 48;
                    frame[5] = ((secAll % 3600) / 60 % 10) + 48;
                    frame[6] = ((secAll % 60) / 10) + 48;
                    frame[7] = (secAll % 60 % 10) + 48;
                    int track = DataState.trackNumber % 10000;
                    frame[8] = (track / 1000) + 48;
                    frame[9] = ((track % 1000) / 100) + 48;
                    frame[10] = ((track % 100) / 10) + 48;
                    frame[11] = (track % 10) + 48;
                }
                break;
        }
        int[] sendCanMessage = new int[frame.length + 1];
        sendCanMessage[0] = 227;
        for (int i2 = 0; i2 < frame.length; i2++) {
            // The byte cast turns codes above 127 negative; for example 210 is sent as -46.
            sendCanMessage[i2 + 1] = (byte) frame[i2];
        }
        CanSender.sendMcuData(sendCanMessage);
    }

    public static byte computeDisplayCode() {
        byte code;
        // Unlisted app values, including 9, fall to code 0.
        switch (DataState.currentApp) {
            case 0:
                code = 9;
                break;
            case 1:
                // Bands 65536 to 65538 map to codes 1 to 3, bands 0 and 1 map to 4 and 5, and any
                // other band maps to 0.
                if (RadioState.band - 65536 == 0) {
                    code = 1;
                } else if (1 == RadioState.band - 65536) {
                    code = 2;
                } else if (2 == RadioState.band - 65536) {
                    code = 3;
                } else if (RadioState.band == 0) {
                    code = 4;
                } else if (1 == RadioState.band) {
                    code = 5;
                } else {
                    code = 0;
                }
                break;
            case 2:
            case 3:
                code = 10;
                break;
            case 4:
                if (1 == DiscState.discType) {
                    code = 7;
                } else if (2 == DiscState.discType) {
                    code = 14;
                } else if (3 == DiscState.discType) {
                    code = 13;
                } else {
                    code = 0;
                }
                break;
            case 5:
                code = 12;
                break;
            case 6:
                code = 8;
                break;
            case 7:
                code = 11;
                break;
            case 8:
            case 10:
                code = 13;
                break;
            default:
                code = 0;
                break;
        }
        // Mute overrides every source code.
        if (DataState.muted == 1) {
            return 16;
        }
        return code;
    }

    public static int getMode() {
        return mode;
    }

    public static int getLevel() {
        return level;
    }

    public static int setLevel(int level2) {
        level = level2;
        return level2;
    }

    public static int getSeatLevelA() {
        return seatLevelA;
    }

    public static int getZoneOneLevel() {
        return zoneOneLevel;
    }

    public static int getSeatLevelB() {
        return seatLevelB;
    }

    public static int getZoneTwoLevel() {
        return zoneTwoLevel;
    }

    public static int getSeatLevelC() {
        return seatLevelC;
    }

    public static int getZoneThreeLevel() {
        return zoneThreeLevel;
    }

    public static int getLeftTemp() {
        return leftTemp;
    }

    public static int getFrontTemp() {
        return frontTemp;
    }

    public static int getRightTemp() {
        return rightTemp;
    }

    public static int getRearTemp() {
        return rearTemp;
    }

    public static int getInterval(ClimateCanController climateCanController) {
        return climateCanController.pollInterval;
    }

    public static int getPollCount(ClimateCanController climateCanController) {
        return climateCanController.pollCount;
    }

    public static int setPollCount(ClimateCanController climateCanController, int v) {
        climateCanController.pollCount = v;
        return v;
    }

    /**
     * Post-increment: returns the count before it is raised, so the first call returns 0 and
     * leaves the count at 1.
     */
    public static int advancePollCount(ClimateCanController climateCanController) {
        int v = climateCanController.pollCount;
        climateCanController.pollCount = v + 1;
        return v;
    }

    public static int[] getLevelTable() {
        return levelTable;
    }

    /**
     * The trigger methods forward to the synchronized send methods, so the settings gates and the
     * 100 ms merging apply to them as well.
     */
    public static void triggerLevelSend(ClimateCanController climateCanController) {
        climateCanController.sendLevel();
    }

    public static void triggerZoneOne(ClimateCanController climateCanController) {
        climateCanController.sendZoneOne();
    }

    public static void triggerZoneTwo(ClimateCanController climateCanController) {
        climateCanController.sendZoneTwo();
    }

    public static void triggerZoneThree(ClimateCanController climateCanController) {
        climateCanController.sendZoneThree();
    }

    public static void triggerFrontTemp(ClimateCanController climateCanController) {
        climateCanController.sendFrontTemp();
    }

    public static void triggerRearTemp(ClimateCanController climateCanController) {
        climateCanController.sendRearTemp();
    }
}
