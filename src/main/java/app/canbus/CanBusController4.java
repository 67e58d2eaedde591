/*
 * Exchanges data with a CAN bus adapter in both directions. onReceive collects incoming bytes in
 * rxBuffer, checks each frame's checksum and passes it through dispatchFrame to parseFrame, which
 * turns its fields into CanbusFactory parameters, key events, radar updates and the static
 * bus-side level fields. Outgoing traffic is built as ToolkitDev.writeMcu packets or as
 * checksummed frames for writeCanbusDirect. cmd, onSwitchCommand, the setters and the Runnables
 * that onInit registers and onRelease removes all trigger it. pollTask compares each bus-reported
 * level with its head-unit target and sends targets that differ through the coalescing DelayedSend
 * entries in listeners.
 */
package app.canbus;

import module.canbus.analysis.TypeWC2_Data;
import module.canbus.analysis.Type1Xp1Data;

import android.os.SystemProperties;
import android.text.format.Time;

import app.App;

import java.io.UnsupportedEncodingException;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.radio.HandlerRadio;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.JumpPage;
import util.IReceiver;
import util.ToolkitMisc;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import module.sound.EventSound;
import module.sound.DataSound;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * Most level fields are static, so every instance shares them and the static accessors below can
 * reach them without an instance. The receive buffer, key state, slot table and persisted settings
 * helper belong to each instance.
 */
public class CanBusController4 extends ClockModule implements IReceiver {
    /**
     * Only the low bit of byte 2 of a 0x84 frame is stored here, so once such a frame arrives it
     * holds 0 or 1. computeSourceCode (app 11) and cmd 220 choose their codes from it. Any other
     * value gives source code 0, and cmd 220 then sends nothing.
     */
    public static int pendingMode = 0;
    /**
     * setMuteState clamps it to 0 or 1 and persists it under key 2, with a default of 1. While it
     * is 0, the 0xE8 and 0x12 frame branches return early, after their parameter updates.
     */
    public static int muteState = 1;
    /**
     * Last value handed to setLevel, which does not clamp it; persisted under key 1. cmd 1005
     * feeds it 1 to 3, or 17 to 19 for lastSource 655681 and 1442113.
     */
    public static int tempIndex = 0;
    /**
     * setSensorEnabled clamps it to 0 or 1 and persists it under key 3, with a default of 0.
     */
    public static int sensorEnabled = 1;
    /**
     * Bus-reported value from byte 2 of a 0xA6 frame, clamped to 0..40 so it spans the same range
     * as selectedRangeTable. pollTask sends selectedIndex whenever the two differ and volumeSync
     * is 1.
     */
    public static int mainIndex = 0;
    /**
     * Head-unit target for mainIndex: a selectedRangeTable entry picked from the source volume by
     * pollTask or setTempValue. pollTask uses entry 0 instead when ACC or the MCU is off or the
     * source is muted.
     */
    public static int selectedIndex = 0;
    /**
     * frontLevel, rearLevel and sideLevel come from bytes 5, 6 and 7 of a 0xA6 frame, each clamped
     * to 0..12, the same range tempTable produces. pollTask compares them with seatHeatLeft,
     * seatHeatRight and seatHeatRear in that order.
     */
    public static int frontLevel = 0;
    public static int rearLevel = 0;
    public static int sideLevel = 0;
    /**
     * Targets that setFanLevel builds from the first three EQ gains through tempTable.
     * notifyFrontLevel, notifyRightLevel and notifySideLevel send them on listeners 4, 5 and 6.
     */
    public static int seatHeatLeft = 0;
    public static int seatHeatRight = 0;
    public static int seatHeatRear = 0;
    /**
     * dispLevelA and dispLevelB come from bytes 4 and 3 of a 0xA6 frame, clamped to 0..18 to match
     * levelTable's largest entry. pollTask pairs dispLevelA with climateLeft and dispLevelB with
     * climateRight.
     */
    public static int dispLevelA = 0;
    public static int dispLevelB = 0;
    /**
     * setRearLevel fills these from the fade and balance values through levelTable. climateLeft
     * goes out on listener 3 and climateRight on listener 2.
     */
    public static int climateLeft = 0;
    public static int climateRight = 0;
    /**
     * 37 entries cover indexes 0..36, the clamp range that pollTask and setTempValue use. Indexes
     * 0..33 map to themselves, and 34, 35 and 36 map to 35, 37 and 40. So a source volume of 35
     * yields 37, and 36 yields 40, the top of mainIndex's range.
     */
    public static final int[] selectedRangeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 37, 40};
    /**
     * Indexed by an EQ gain shifted right by one and clamped to 0..10. Gain 14 gives index 7 and
     * value 8; gain 20 or more gives 12, the top of the front, rear and side level range.
     */
    public static final int[] tempTable = {0, 1, 3, 4, 5, 6, 7, 8, 9, 11, 12};
    /**
     * Indexed by fade or balance clamped to 0..16. Index 0 gives 0, indexes 1 to 15 give the index
     * plus one, and index 16 gives 18; fade 8 becomes 9.
     */
    public static final int[] levelTable = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18};
    /**
     * Looked up with byte 15 of a 0x16 frame capped at 10; the result goes out as parameter 109.
     * Raw 0 gives 600, 1 gives 100 and 3 gives 200.
     */
    public final int[] timeoutTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Last six values from group 1 of a 0x85 frame. Only entries that change are pushed to
     * widgetSlots, and register replays all six for index 168.
     */
    public final int[] levelsA = new int[6];
    /**
     * Twelve values from group 2 of a 0x85 frame, stored already multiplied by 100. Changes are
     * pushed on index 169, and register replays them.
     */
    public final int[] levelsB = new int[12];
    /**
     * register replays this array for index 172 as {index, value} pairs; valuesB plays the same
     * role for index 170.
     */
    public final int[] valuesA = new int[30];
    public final int[] valuesB = new int[30];
    public final int[] valuesC = new int[30];
    public final int[] valuesD = new int[30];
    /**
     * Unsigned key code of the latest 0x11 frame, or the code of a 0x41 frame with bit 7 set so
     * that it lands in the 128..255 part of slotTable. Starts at 255.
     */
    public int lastCommand = 255;
    /**
     * Pairs of {incoming key code, key sent through CanbusKeys.sendKey}. The first column has no
     * repeats, so the first match of the lookup is the only one; the second column repeats, so
     * several codes can produce the same key. Codes 197 and above also match 0x41 frames, whose
     * code is ORed with 128: raw 69 becomes 197, which is slot 20 and sends key 7.
     */
    public int[][] slotTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 6}, new int[]{7, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{11, 13}, new int[]{12, 1}, new int[]{13, 5}, new int[]{14, 35}, new int[]{15, 29}, new int[]{34, 5}, new int[]{35, 74}, new int[]{36, 75}, new int[]{37, 54}, new int[]{38, 38}, new int[]{197, 7}, new int[]{198, 8}, new int[]{215, 67}, new int[]{216, 68}, new int[]{219, 35}, new int[]{220, 34}, new int[]{221, 3}, new int[]{222, 4}};
    /**
     * Persists tempIndex, muteState and sensorEnabled under keys 1, 2 and 3. Each setter writes
     * with putDelay only when the new value differs from the stored one. onInit calls addTick and
     * onRelease calls removeTick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int x = 1;
    public final int typeB = 2;
    public final int z = 3;
    /**
     * Reassembly buffer for onReceive. Consumed bytes are shifted out at the end of each call, so
     * a frame left incomplete sits at index 0 while rxExpected is nonzero.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * slotTable index of the key last pressed, or 255 when none is held. A release sends this
     * slot's key and resets the field to 255.
     */
    public int currentSlot = 255;
    /**
     * rxCount counts the buffered bytes and rxStart is the scan position. rxExpected is 0, or
     * between calls the index of the checksum byte of the incomplete frame at the start of the
     * buffer.
     */
    public int rxCount = 0;
    public int rxStart = 0;
    public int rxExpected = 0;
    /**
     * Bit 0 of byte 5 of the last 0x12 frame accepted for lastSource 655681 or 1442113 while not
     * reversing.
     */
    public int lastFlag = 0;
    public boolean busy = false;
    public int pendingCount = 0;
    /**
     * onInit registers this on NE_APP_ID only when lockState is 10 or 22, so in those cases the
     * source code is resent on each app change.
     */
    public Runnable radioTask = new Runnable() {
        @Override
        public void run() {
            CanBusController4.sendSourceStatus();
        }
    };
    /**
     * Runs on NE_LANGUAGE and passes the language value to sendMirrorState, which sends 2 for any
     * nonzero value and 1 for zero.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            CanBusController4.forwardMirrorState(CanBusController4.this, DataMain.sLanguage);
        }
    };
    /**
     * onInit queues this once when the screen orientation is portrait; onRelease takes it off the
     * queue.
     */
    public Runnable orientationTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(new int[]{227, 3, 106, 5, 1, 50});
        }
    };
    /**
     * Sends DataMain.noteText as note type -28. An encoding exception is printed, not rethrown, so
     * it only skips this send. onRelease removes this task from SourceEvents.noteChanged.
     */
    public Runnable reversePollTask = new Runnable() {
        @Override
        public void run() {
            try {
                CanBusController4.forwardTextNote(CanBusController4.this, (byte) -28, DataMain.noteText);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
    };
    /**
     * Timer task added in onInit. For lastSource 655681 or 1442113 it sends a date and time
     * packet: two-digit year, month plus one because android.text.format.Time counts months from
     * 0, day of month, hour, minute, second and two 255 bytes. Any other source gets hour, minute
     * and second only.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            int model = CanBusState.lastSource;
            if (model == 655681 || model == 1442113) {
                ToolkitDev.writeMcu(new int[]{227, 8, -22, (byte) (time.year % 100), (byte) ((time.month % 100) + 1), (byte) (time.monthDay % 100), hour, minute, second, 255, 255});
            } else {
                ToolkitDev.writeMcu(new int[]{227, 3, -75, hour, minute, second});
            }
        }
    };
    /**
     * Above 100, pollTask skips one run in every pollIntervalMs/100. With 200 the counter reaches
     * 2 on every second run, which resets it and returns, so half of the runs do work; with 300,
     * two runs work and the third is skipped. At 100 or less no run is skipped.
     */
    public int pollIntervalMs = 200;
    /**
     * Compares each head-unit target with its bus-reported value. When the pair differs and the
     * matching sync flag is 1, it schedules a send through listeners. It does nothing while
     * CanBusState is disabled, and onRelease removes it from the CanbusKeys callbacks.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            if (CanBusController4.getPollIntervalMs(CanBusController4.this) > 100) {
                CanBusController4.incrementPollCount(CanBusController4.this);
                if (CanBusController4.getPollCount(CanBusController4.this) == CanBusController4.getPollIntervalMs(CanBusController4.this) / 100) {
                    CanBusController4.setPollCount(CanBusController4.this, 0);
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // ACC off, MCU off or DataSound.sMuteSrc equal to 1 each force the target to table
            // entry 0.
            if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                CanBusController4.setSelectedIndex(CanBusController4.getRangeTable()[0]);
            } else {
                // The source volume is clamped to 0..36 before indexing, so any volume above 36
                // uses the last entry, 40.
                CanBusController4.setSelectedIndex(CanBusController4.getRangeTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            }
            // The notify methods recheck their sync flag under the instance lock, so this flag
            // test and the inequality only decide whether a call is made.
            if (CanBusController4.this.settings.volumeSync == 1 && CanBusController4.getMainIndex() != CanBusController4.getSelectedIndex()) {
                CanBusController4.sendSelected(CanBusController4.this);
            }
            if (CanBusController4.this.settings.eqSync == 1) {
                if (CanBusController4.getFrontLevel() != CanBusController4.getSeatHeatLeft()) {
                    CanBusController4.notifyFrontChanged(CanBusController4.this);
                }
                if (CanBusController4.getRearLevel() != CanBusController4.getSeatHeatRight()) {
                    CanBusController4.notifyRightChanged(CanBusController4.this);
                }
                if (CanBusController4.getSideLevel() != CanBusController4.getSeatHeatRear()) {
                    CanBusController4.notifySideChanged(CanBusController4.this);
                }
            }
            if (CanBusController4.this.settings.balanceSync == 1) {
                // The first pair goes out through notifyClimateRightChanged on listener 3 with
                // climateLeft. The second goes through notifyClimateLeftChanged on listener 2 with
                // climateRight.
                if (CanBusController4.dispLevelA != CanBusController4.getClimateLeftLevel()) {
                    CanBusController4.notifyClimateRight(CanBusController4.this);
                }
                if (CanBusController4.getDispLevelB() != CanBusController4.getClimateRight()) {
                    CanBusController4.notifyClimateLeft(CanBusController4.this);
                }
            }
        }
    };
    /**
     * Counter for pollTask's skip logic, reset to 0 each time it reaches pollIntervalMs/100.
     */
    public int pollCount = 0;

    public CanBusController4() {
    }

    /**
     * The static accessors and forwarders below give the anonymous Runnables access to fields and
     * methods by name. Setters return the value they store.
     */
    public static int setPollCount(CanBusController4 controller, int value) {
        controller.pollCount = value;
        return value;
    }

    /**
     * Post-increment: returns the count from before the addition. pollTask ignores the result and
     * rereads the count through getPollCount.
     */
    public static int incrementPollCount(CanBusController4 controller) {
        return controller.pollCount++;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static int setSelectedIndex(int value) {
        selectedIndex = value;
        return value;
    }

    public static int[] getRangeTable() {
        return selectedRangeTable;
    }

    public static int getMainIndex() {
        return mainIndex;
    }

    /**
     * Sends only when volumeSync is 1, because notifySelectedIndex checks that flag first.
     */
    public static void sendSelected(CanBusController4 controller) {
        controller.notifySelectedIndex();
    }

    public static int getFrontLevel() {
        return frontLevel;
    }

    public static int getSeatHeatLeft() {
        return seatHeatLeft;
    }

    public static void notifyFrontChanged(CanBusController4 controller) {
        controller.notifyFrontLevel();
    }

    public static int getRearLevel() {
        return rearLevel;
    }

    public static int getSeatHeatRight() {
        return seatHeatRight;
    }

    public static void notifyRightChanged(CanBusController4 controller) {
        controller.notifyRightLevel();
    }

    public static int getSideLevel() {
        return sideLevel;
    }

    public static int getSeatHeatRear() {
        return seatHeatRear;
    }

    public static void notifySideChanged(CanBusController4 controller) {
        controller.notifySideLevel();
    }

    public static int getClimateLeftLevel() {
        return climateLeft;
    }

    public static void notifyClimateRight(CanBusController4 controller) {
        controller.notifyClimateRightChanged();
    }

    public static int getPollIntervalMs(CanBusController4 controller) {
        return controller.pollIntervalMs;
    }

    public static int getDispLevelB() {
        return dispLevelB;
    }

    public static int getClimateRight() {
        return climateRight;
    }

    public static void notifyClimateLeft(CanBusController4 controller) {
        controller.notifyClimateLeftChanged();
    }

    public static int getPollCount(CanBusController4 controller) {
        return controller.pollCount;
    }

    public static void forwardMirrorState(CanBusController4 controller, int mirrorState) {
        controller.sendMirrorState(mirrorState);
    }

    public static void forwardTextNote(CanBusController4 controller, byte noteType, String message) throws UnsupportedEncodingException {
        controller.sendTextNote(noteType, message);
    }

    /**
     * Coalesces rapid changes. scheduleSend records the newest value and posts itself once, after
     * delayMs; run then writes one packet {227, 2, 173, value, pendingValue} with the value
     * recorded last. Three calls with 5, 6 and 7 inside delayMs produce one packet carrying 7.
     * Both methods are synchronized, so a call made during run waits for it and then posts again,
     * since scheduled has been cleared.
     */
    public static class DelayedSend implements Runnable {
        /**
         * value is the identifier byte of the packet and delayMs the posting delay. Both are
         * public and are read as they stand when the entry fires.
         */
        public int delayMs;
        public int pendingValue;
        public boolean scheduled;
        public int value;

        public synchronized void scheduleSend(int newValue) {
            this.pendingValue = newValue;
            if (!this.scheduled) {
                this.scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(new int[]{227, 2, 173, this.value, this.pendingValue});
            this.scheduled = false;
        }
    }

    /**
     * Keyed by the indices 1 to 6 that the notify methods use. notifyListener skips an index that
     * has no entry, so a target reaches the MCU only once its DelayedSend is stored here.
     */
    public static final ConcurrentSparseArray<DelayedSend> listeners = new ConcurrentSparseArray<>();

    public static void notifyListener(int index, int value) {
        DelayedSend delayed = listeners.get(index);
        if (delayed != null) {
            delayed.scheduleSend(value);
        }
    }

    /**
     * Builds a 16-element packet: 227, then 13, 225 and value, then twelve zeros. Each element
     * after the first passes through a byte cast, so 225 is stored as -31 and a negative value
     * stays negative; the low eight bits are unchanged.
     */
    public static void sendSettingPacket(byte value) {
        int[] bytes = new int[15];
        for (int i = 0; i < 15; i++) {
            bytes[i] = 0;
        }
        bytes[0] = 13;
        bytes[1] = 225;
        bytes[2] = value;
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) bytes[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Writes into the last element the 8-bit sum of every element, that element included, so
     * callers leave it 0. Because 0x5A plus 0xA5 is 0xFF, summing the two header bytes is the same
     * as subtracting one, the rule onReceive checks. For {90, -91, 2, 61, 1, 1, 0} the sum is 64,
     * so the last byte becomes 64. Null arrays and arrays of length 2 or less are not sent.
     */
    public static void sendChecksummedPacket(byte[] data) {
        if (data != null && data.length > 2) {
            int len = data.length - 1;
            byte sum = data[0];
            for (int i = 1; i <= len; i++) {
                sum = (byte) (sum + data[i]);
            }
            data[len] = (byte) (sum & 255);
            ToolkitDev.writeCanbusDirect(data);
        }
    }

    /**
     * Sends the current source code. For app 11 it then sends two display packets, with codes 132
     * and 133.
     */
    public static void sendSourceStatus() {
        sendSettingPacket(computeSourceCode());
        if (DataMain.sAppId == 11) {
            sendDisplayPacket(132);
            sendDisplayPacket(133);
        }
    }

    /**
     * Maps DataMain.sAppId to a one-byte code, refined by radio band, DVD device type or
     * pendingMode; unknown apps, bands and device types give 0. App 1 with band 65537 gives 2 and
     * with band 1 gives 5; app 4 with device type 2 gives 14.
     */
    public static byte computeSourceCode() {
        byte sourceCode;
        switch (DataMain.sAppId) {
            case 0:
                sourceCode = 9;
                break;
            case 1:
                int band = DataRadio.sBand;
                // Bands 65536 to 65538 give 1 to 3, and bands 0 and 1 give 4 and 5; the +0 and -0
                // terms leave the comparisons unchanged.
                if (band - 65536 == 0) {
                    sourceCode = 1;
                    break;
                } else {
                    if (1 == band - 65536) {
                        sourceCode = 2;
                        break;
                    } else if (2 == band - 65536) {
                        sourceCode = 3;
                        break;
                    } else if (band + 0 == 0) {
                        sourceCode = 4;
                        break;
                    } else if (1 == band - 0) {
                        sourceCode = 5;
                        break;
                    } else {
                        sourceCode = 0;
                        break;
                    }
                }
            case 2:
            case 3:
                sourceCode = 10;
                break;
            case 4:
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    sourceCode = 7;
                    break;
                } else if (mode == 2) {
                    sourceCode = 14;
                    break;
                } else if (mode == 3) {
                    sourceCode = 13;
                    break;
                } else {
                    sourceCode = 0;
                    break;
                }
            case 5:
                sourceCode = 12;
                break;
            case 6:
                sourceCode = 8;
                break;
            case 7:
                sourceCode = 11;
                break;
            case 8:
            case 9:
            case 10:
                sourceCode = 13;
                break;
            case 11:
                // pendingMode 0 gives 1 and 1 gives 4, the reverse of the pairing cmd 220 sends.
                if (pendingMode == 0) {
                    sourceCode = 1;
                    break;
                } else if (pendingMode == 1) {
                    sourceCode = 4;
                    break;
                } else {
                    sourceCode = 0;
                    break;
                }
            default:
                sourceCode = 0;
                break;
        }
        // sHostBackcar == 1 (reversing) replaces any computed code with 16.
        return DataMain.sHostBackcar == 1 ? (byte) 16 : sourceCode;
    }

    /**
     * Handles key codes from 0xE0 frames. Keys 32 and 33 first open the radio page unless app 1 is
     * showing. Key 32 then selects band 0 only if the band is in 0..65535, and key 33 selects
     * 65536 only if it is in 65536..131071: key 32 with band 2 selects band 0, while key 32 with
     * band 65537 changes nothing. Keys 34, 35 and 36 open the air display, Bluetooth audio and AUX
     * pages; other codes are ignored.
     */
    public static void handleKeyCode(int keyId) {
        switch (keyId) {
            case 32:
            case 33:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                }
                if (keyId == 32) {
                    int band = DataRadio.sBand;
                    if (band >= 0 && band < 65536) {
                        HandlerRadio.band(0);
                        return;
                    }
                    return;
                } else if (keyId == 33) {
                    int band = DataRadio.sBand;
                    if (band < 65536 || band >= 131072) {
                        return;
                    }
                    HandlerRadio.band(65536);
                    return;
                } else {
                    return;
                }
            case 34:
                HandlerMain.mcuKeyairshow(1);
                return;
            case 35:
                JumpPage.btPageBtAvForce();
                return;
            case 36:
                JumpPage.aux();
                return;
            default:
                return;
        }
    }

    /**
     * Sends 227, 2, 144, 1 and the display code, each after a byte cast. So 144 is stored as -112,
     * and codes above 127, such as 132, become negative.
     */
    public static void sendDisplayPacket(int displayCode) {
        int[] bytes = new int[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = 32;
        }
        bytes[0] = 2;
        bytes[1] = 144;
        bytes[2] = 1;
        bytes[3] = displayCode;
        int[] packet = new int[5];
        packet[0] = 227;
        for (int i = 0; i < 4; i++) {
            packet[i + 1] = (byte) bytes[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    public final void sendMirrorState(int mirrorState) {
        ToolkitDev.writeMcu(new int[]{227, 2, -102, 1, mirrorState != 0 ? 2 : 1});
    }

    /**
     * The leading -29 has the same low eight bits as the 227 that other packets start with, and
     * frontMode and value are cast to bytes. cmd ids 112 to 117 use front modes 1, 2, 4, 5, 7 and
     * 8.
     */
    public final void sendFrontCommand(int frontMode, int value) {
        ToolkitDev.writeMcu(new int[]{-29, 2, -15, (byte) frontMode, (byte) value});
    }

    /**
     * Encodes the message with the Windows-936 charset and sends a fixed 35-element packet: 227,
     * 32, noteType, up to 30 encoded bytes, a 0 terminator and zero padding. Longer text is cut at
     * 30 bytes, and a null message sends nothing. A 5-byte encoding fills slots 3 to 7 and puts
     * the 0 at slot 8.
     */
    public final void sendTextNote(byte noteType, String message) throws UnsupportedEncodingException {
        if (message == null) {
            return;
        }
        byte[] data = message.getBytes("Windows-936");
        int[] buffer = new int[35];
        buffer[0] = 227;
        buffer[1] = 32;
        buffer[2] = noteType;
        int payloadLen = data.length > 30 ? 30 : data.length;
        for (int i = 0; i < payloadLen; i++) {
            buffer[i + 3] = data[i];
        }
        buffer[payloadLen + 3] = 0;
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Each notify method returns at once when its sync flag is 0; otherwise it schedules the
     * current target through its listener. Being synchronized, they serialize with each other on
     * this instance. Listener indices: 1 selectedIndex, 2 climateRight, 3 climateLeft, 4
     * seatHeatLeft, 5 seatHeatRight, 6 seatHeatRear.
     */
    public final synchronized void notifyFrontLevel() {
        if (this.settings.eqSync == 0) {
            return;
        }
        notifyListener(4, seatHeatLeft);
    }

    public final synchronized void notifyRightLevel() {
        if (this.settings.eqSync == 0) {
            return;
        }
        notifyListener(5, seatHeatRight);
    }

    public final synchronized void notifySideLevel() {
        if (this.settings.eqSync == 0) {
            return;
        }
        notifyListener(6, seatHeatRear);
    }

    public final synchronized void notifyClimateLeftChanged() {
        if (this.settings.balanceSync == 0) {
            return;
        }
        notifyListener(2, climateRight);
    }

    public final synchronized void notifyClimateRightChanged() {
        if (this.settings.balanceSync == 0) {
            return;
        }
        notifyListener(3, climateLeft);
    }

    public final synchronized void notifySelectedIndex() {
        if (this.settings.volumeSync == 0) {
            return;
        }
        notifyListener(1, selectedIndex);
    }

    /**
     * Clamps to 0..1, so 5 becomes 1 and -2 becomes 0, and publishes parameter 118. It persists
     * only when the stored value (default 1) differs, so the restore in onInit writes nothing
     * back.
     */
    public final void setMuteState(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        muteState = value;
        CanbusFactory.sendParam(118, value);
        if (this.mSph.get(2, 1) != muteState) {
            this.mSph.putDelay(2, muteState);
        }
    }

    /**
     * The value is not clamped. It goes out as a byte in {227, 2, -14, value, -1} and is stored
     * under key 1 when it differs from the saved value (default 0).
     */
    public final void setLevel(int value) {
        tempIndex = value;
        ToolkitDev.writeMcu(new int[]{227, 2, -14, (byte) value, -1});
        if (mSph.get(1, 0) != tempIndex) {
            mSph.putDelay(1, tempIndex);
        }
    }

    /**
     * Clamped like setMuteState. Sends parameter 146 and the MCU packet with sub-code 8, then
     * persists under key 3 (default 0).
     */
    public final void setSensorEnabled(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        sensorEnabled = value;
        CanbusFactory.sendParam(146, value);
        ToolkitDev.writeMcu(new int[]{227, 2, -14, 8, (byte) value});
        if (mSph.get(3, 0) != sensorEnabled) {
            mSph.putDelay(3, sensorEnabled);
        }
    }

    /**
     * Appends each chunk to rxBuffer and extracts frames: the header, a length byte L, the command
     * and L data bytes, then the checksum, L+5 bytes in all. A frame whose checksum matches goes
     * to dispatchFrame at the offset of its L byte; a mismatch makes the scan step past that
     * header. A frame cut off at the end of a chunk waits for the next call.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data != null && data.length > 0) {
            // When the chunk would overflow the 1024-byte buffer, everything held, any partial
            // frame included, is dropped before copying.
            if (this.rxCount + data.length > 1024) {
                this.rxCount = 0;
                this.rxStart = 0;
                this.rxExpected = 0;
            }
            System.arraycopy(data, 0, this.rxBuffer, this.rxCount, data.length);
            this.rxCount += data.length;
            // A nonzero rxExpected means the last call left an incomplete frame at index 0 with
            // its checksum at index rxExpected. If that index is still not buffered, the method
            // returns and waits for more bytes.
            int pendingEnd = this.rxExpected;
            if (pendingEnd != 0) {
                if (pendingEnd >= this.rxCount) {
                    return;
                }
                // The sum runs from index 2, the length byte, to the byte before the checksum. For
                // L = 2 with command 0x21 and data 0, 0 the sum is 35, so the checksum byte must
                // be 34.
                byte sum = this.rxBuffer[2];
                for (int i = 3; i < this.rxExpected; i++) {
                    sum = (byte) (sum + this.rxBuffer[i]);
                }
                byte expected = (byte) ((sum - 1) & 255);
                byte[] buffer = this.rxBuffer;
                // On a match the frame starts at 0, so its length byte is at 2, and scanning
                // resumes after the checksum. On a mismatch scanning resumes at 2, skipping only
                // the header.
                if (expected == buffer[this.rxExpected]) {
                    dispatchFrame(2);
                    this.rxStart = this.rxExpected + 1;
                } else {
                    this.rxStart = 2;
                }
                this.rxExpected = 0;
            }
            // Frames start with 0x5A 0xA5, then a length byte; the last byte is the payload sum minus one.
            int scanEnd = this.rxCount - 3;
            // The scan stops three bytes before the end, so the header, the length byte and the
            // command byte are all present before a header is examined.
            while (true) {
                int start = this.rxStart;
                if (start >= scanEnd) {
                    break;
                }
                byte[] buffer = this.rxBuffer;
                if (buffer[start] == 90 && buffer[start + 1] == -91) {
                    if (this.rxExpected <= 512) {
                        // end is the checksum index, start + L + 4: for L = 2 at start 10 the
                        // checksum is at 16.
                        int end = start + (buffer[start + 2] & 255) + 4;
                        this.rxExpected = end;
                        // When the checksum byte is not buffered yet, the distance from start is
                        // kept instead. rxStart stays at start, so the compaction below moves the
                        // frame to index 0, where that distance becomes the checksum index the
                        // pending check uses.
                        if (end >= this.rxCount) {
                            this.rxExpected = end - start;
                            break;
                        }
                        byte sum = buffer[start + 2];
                        for (int j = start + 3; j < this.rxExpected; j++) {
                            sum = (byte) (sum + this.rxBuffer[j]);
                        }
                        byte expectedSum = (byte) ((sum - 1) & 255);
                        byte[] frameBuffer = this.rxBuffer;
                        if (expectedSum == frameBuffer[this.rxExpected]) {
                            dispatchFrame(this.rxStart + 2);
                            // rxStart is set to the checksum index, and the shared increment after
                            // the if moves it one past. On a mismatch the two increments skip the
                            // 0x5A and 0xA5 bytes.
                            this.rxStart = this.rxExpected;
                        } else {
                            this.rxStart++;
                        }
                        this.rxExpected = 0;
                    } else {
                        this.rxExpected = 0;
                    }
                }
                this.rxStart++;
            }
            // Shifts the unconsumed bytes to the front so that later indexes, including the
            // pending-frame check that assumes index 0, stay valid.
            int consumed = this.rxStart;
            if (consumed != 0) {
                int remaining = this.rxCount - consumed;
                this.rxCount = remaining;
                if (remaining != 0) {
                    byte[] buffer = this.rxBuffer;
                    System.arraycopy(buffer, consumed, buffer, 0, remaining);
                }
                this.rxStart = 0;
            }
        }
    }

    /**
     * Copies L+3 bytes starting at the length byte (length, command, L data bytes and checksum)
     * into a 258-byte array sized for L = 255. Bytes past the copied frame stay 0, so when
     * parseFrame reads a field that a short frame lacks it gets 0 instead of an exception.
     */
    private void dispatchFrame(int off) {
        int len = this.rxBuffer[off] & 255;
        byte[] frame = new byte[255 + 3];
        System.arraycopy(this.rxBuffer, off, frame, 0, len + 3);
        parseFrame(frame, 0, len);
    }

    /**
     * Decodes one frame: data[off] is L, data[off+1] the command, and the data starts at
     * data[off+2]. Commands are compared as signed bytes, so -124, -123, -90, -32, -24 and -16 are
     * 0x84, 0x85, 0xA6, 0xE0, 0xE8 and 0xF0. Most branches turn bit fields into
     * CanbusFactory.sendParam calls, and the key, radar and level branches act only while
     * CanBusState is enabled.
     */
    @Override
    public void parseFrame(byte[] data, int off, int len) {
        byte command = data[off + 1];
        if (command != -124) {
            if (command != -123) {
                switch (command) {
                    case -90:
                        // Bits 1 and 2 of byte 8 go out as a one-element array on 152 and bit 0 as
                        // a plain value on 153, whether or not the bus state is enabled.
                        CanbusFactory.sendParam(152, new int[]{(data[off + 8] >> 1) & 3});
                        CanbusFactory.sendParam(153, data[off + 8] & 1);
                        if (CanBusState.isEnabled()) {
                            byte rawMain = data[off + 2];
                            byte rawDispB = data[off + 3];
                            byte rawDispA = data[off + 4];
                            byte rawFront = data[off + 5];
                            byte rawRear = data[off + 6];
                            byte rawSide = data[off + 7];
                            // Byte positions: 2 main, 3 dispLevelB, 4 dispLevelA, 5 front, 6 rear,
                            // 7 side. Clamping keeps each value within the range of the table its
                            // head-unit target comes from.
                            mainIndex = ToolkitMath.clamp(rawMain & 255, 0, 40);
                            dispLevelA = ToolkitMath.clamp(rawDispA & 255, 0, 18);
                            dispLevelB = ToolkitMath.clamp(rawDispB & 255, 0, 18);
                            frontLevel = ToolkitMath.clamp(rawFront & 255, 0, 12);
                            rearLevel = ToolkitMath.clamp(rawRear & 255, 0, 12);
                            sideLevel = ToolkitMath.clamp(rawSide & 255, 0, 12);
                            return;
                        }
                        return;
                    case -32:
                        handleKeyCode(data[off + 2] & 255);
                        return;
                    case -24: {
                        // For lastSource 655681 and 1442113, parameter 1013 is byte 7 unchanged.
                        // Other sources take it from byte 3 minus one, so raw 1 becomes 0 and raw
                        // 0 becomes -1, and also send bit 5 of byte 2, bits of byte 5 and the
                        // whole of byte 7.
                        int model = CanBusState.lastSource;
                        if (model != 655681 && model != 1442113) {
                            CanbusFactory.sendParam(1013, (data[off + 3] & 255) - 1);
                            CanbusFactory.sendParam(119, (data[off + 2] >> 5) & 1);
                            CanbusFactory.sendParam(154, new int[]{data[off + 5] & 1});
                            CanbusFactory.sendParam(155, (data[off + 5] >> 1) & 3);
                            CanbusFactory.sendParam(156, data[off + 7] & 255);
                            byte keyFlags = data[off + 4];
                            int displayState = DataBt.sPhoneState;
                            if (displayState == 4 || displayState == 5) {
                                return;
                            }
                            if (muteState == 0) {
                                return;
                            }
                            if (CanBusState.lastSource == 196929) {
                                return;
                            }
                            int sourceOverride = DataMain.sHostBackcar;
                        } else {
                            CanbusFactory.sendParam(1013, data[off + 7] & 255);
                            byte keyFlags = data[off + 8];
                            int displayState = DataBt.sPhoneState;
                            if (displayState == 4 || displayState == 5) {
                                return;
                            }
                            if (muteState == 0) {
                                return;
                            }
                            if (CanBusState.lastSource == 196929) {
                                return;
                            }
                            int sourceOverride = DataMain.sHostBackcar;
                        }
                        return;
                    }
                    case -16:
                        // The text is decoded with the platform default charset from L-2 bytes
                        // starting at data[off+2]; Math.max keeps the count at 0 when L is below
                        // 2.
                        CanbusFactory.setDisplayName(new String(data, off + 2, Math.max(len - 2, 0)));
                        return;
                    case 17: {
                        int keyIndex = off + 4;
                        byte keyCode = data[keyIndex];
                        int stateIndex = off + 5;
                        byte keyState = data[stateIndex];
                        // Key 12 on press toggles between the com.valdetra.canbus app and the previous
                        // screen. This works even when CanBusState.isEnabled() is false.
                        if (keyCode == 12 && keyState == 1) {
                            if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                                JumpPage.bringFrontToBack();
                            } else {
                                JumpPage.canbus();
                            }
                        }
                        if (CanBusState.isEnabled()) {
                            // The slot is looked up on both press and release, so currentSlot
                            // follows the last key seen that has a table entry.
                            this.lastCommand = data[keyIndex] & 255;
                            byte pressState = data[stateIndex];
                            int slot = 0;
                            int[][] table = this.slotTable;
                            while (slot < table.length) {
                                int code = this.lastCommand;
                                if (code == table[slot][0]) {
                                    if (code != 0) {
                                        this.currentSlot = slot;
                                    }
                                    break;
                                }
                                slot++;
                            }
                            // Codes 6 to 9 send a pair, 0 then 1, on the press edge only, and code
                            // 5 does nothing. Every other code goes through slotTable, with press
                            // and release sent separately.
                            switch (this.lastCommand) {
                                case 5:
                                    break;
                                case 6:
                                    if ((pressState & 255) == 1) {
                                        int displayState = DataBt.sPhoneState;
                                        // During phone states 3, 4 and 5, code 6 sends key 26
                                        // instead of key 6.
                                        if (displayState != 3 && displayState != 4 && displayState != 5) {
                                            CanbusKeys.sendKey(6, 0);
                                            CanbusKeys.sendKey(6, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    }
                                    break;
                                case 7:
                                    if ((pressState & 255) == 1) {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    }
                                    break;
                                case 8:
                                    if ((pressState & 255) == 1) {
                                        int source = DataMain.sAppId;
                                        // With app 11 or 13 showing, codes 8 and 9 step the lamp
                                        // level up and down; with any other app they send keys 3
                                        // and 4.
                                        if (source != 11 && source != 13) {
                                            CanbusKeys.sendKey(3, 0);
                                            CanbusKeys.sendKey(3, 1);
                                            break;
                                        }
                                        sendLampCommand(0);
                                    }
                                    break;
                                case 9:
                                    if ((pressState & 255) == 1) {
                                        int source = DataMain.sAppId;
                                        if (source != 11 && source != 13) {
                                            CanbusKeys.sendKey(4, 0);
                                            CanbusKeys.sendKey(4, 1);
                                            break;
                                        }
                                        sendLampCommand(1);
                                    }
                                    break;
                                default:
                                    // A nonzero state is a press and sends the slot's key with 0;
                                    // a zero state is a release and sends the held slot's key with
                                    // 1, then clears it. Code 1 pressed sends key 7 with 0, and
                                    // code 1 released sends key 7 with 1. Releasing an unmapped
                                    // code still releases whichever slot was held.
                                    if ((pressState & 255) != 0) {
                                        if (slot < table.length) {
                                            CanbusKeys.sendKey(table[slot][1], 0);
                                        }
                                        break;
                                    }
                                    int heldSlot = this.currentSlot;
                                    if (heldSlot < table.length && heldSlot != 255) {
                                        CanbusKeys.sendKey(table[heldSlot][1], 1);
                                    }
                                    this.currentSlot = 255;
                                    break;
                            }
                            // Bytes 9 and 8 are passed unsigned, with the fixed arguments true and
                            // 5200. This runs for every 0x11 frame while enabled, whatever the
                            // key.
                            CanbusFactory.sendSteerAngleMagnitude15(data[off + 9] & 255, data[off + 8] & 255, true, 5200);
                        }
                        int model = CanBusState.lastSource;
                        // Parameter 1031 from byte 3 is sent for these two sources even while the
                        // bus state is disabled.
                        if (model == 655681 || model == 1442113) {
                            CanbusFactory.sendParam(1031, data[off + 3] & 255);
                        }
                        return;
                    }
                    case 18: {
                        byte state = data[off + 4];
                        // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2. Bits
                        // 5, 4, 3 and 2 go to 3, 4, 5 and 0 either way.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, (state >> 7) & 1);
                            CanbusFactory.sendParam(2, (state >> 6) & 1);
                        } else {
                            CanbusFactory.sendParam(1, (state >> 6) & 1);
                            CanbusFactory.sendParam(2, (state >> 7) & 1);
                        }
                        CanbusFactory.sendParam(3, (state >> 5) & 1);
                        CanbusFactory.sendParam(4, (state >> 4) & 1);
                        CanbusFactory.sendParam(5, (state >> 3) & 1);
                        CanbusFactory.sendParam(0, (state >> 2) & 1);
                        int model = CanBusState.lastSource;
                        if (model == 655681 || model == 1442113) {
                            // Big-endian 16-bit value from bytes 9 and 10. Masking after the shift
                            // removes sign extension, so bytes 0x01, 0x2C give 300 and 0xFF, 0xFF
                            // give 65535.
                            CanbusFactory.sendParam(1032, (data[off + 9] << 8 & 65280) | (data[off + 10] & 255));
                            int flag = data[off + 5] & 1;
                            int displayState = DataBt.sPhoneState;
                            if (displayState == 4 || displayState == 5) {
                                return;
                            }
                            if (muteState == 0) {
                                return;
                            }
                            // lastFlag follows bit 0 of byte 5 only while not reversing; the
                            // phone-state and mute checks above return before this update.
                            if (DataMain.sHostBackcar == 0 && lastFlag != flag) {
                                lastFlag = flag;
                            }
                        }
                        return;
                    }
                    case 22: {
                        // Multi-byte fields are big-endian: 99, 100, 101 and 103 are 16-bit and
                        // 102 is 24-bit. Bytes 0x01, 0x02, 0x03 give 66051 for 102.
                        CanbusFactory.sendParam(98, data[off + 2] & 255);
                        CanbusFactory.sendParam(99, ((data[off + 3] & 255) << 8) | (data[off + 4] & 255));
                        CanbusFactory.sendParam(100, ((data[off + 5] & 255) << 8) | (data[off + 6] & 255));
                        CanbusFactory.sendParam(101, ((data[off + 7] & 255) << 8) | (data[off + 8] & 255));
                        CanbusFactory.sendParam(102, ((data[off + 9] & 255) << 16) | ((data[off + 10] & 255) << 8) | (data[off + 11] & 255));
                        CanbusFactory.sendParam(103, ((data[off + 12] & 255) << 8) | (data[off + 13] & 255));
                        // Byte 14 packs three 2-bit fields and two single bits, sent as parameters
                        // 104 to 108 starting from the low bits.
                        byte flags = data[off + 14];
                        CanbusFactory.sendParam(104, (flags & 3) & 255);
                        CanbusFactory.sendParam(105, ((flags >> 2) & 3) & 255);
                        CanbusFactory.sendParam(106, ((flags >> 4) & 3) & 255);
                        CanbusFactory.sendParam(107, ((flags >> 6) & 1) & 255);
                        CanbusFactory.sendParam(108, ((flags >> 7) & 1) & 255);
                        // Values above 10 are capped, so a raw 200 reads entry 10, which is 900.
                        int level = data[off + 15] & 255;
                        if (level < 0) {
                            level = 0;
                        } else if (level > 10) {
                            level = 10;
                        }
                        CanbusFactory.sendParam(109, this.timeoutTable[level]);
                        return;
                    }
                    case 23:
                        // 24-bit and 16-bit big-endian fields alternate: 110, 112 and 114 take
                        // three bytes each, 111, 113 and 115 two.
                        CanbusFactory.sendParam(110, ((data[off + 2] & 255) << 16) | ((data[off + 3] & 255) << 8) | (data[off + 4] & 255));
                        CanbusFactory.sendParam(111, ((data[off + 5] & 255) << 8) | (data[off + 6] & 255));
                        CanbusFactory.sendParam(112, ((data[off + 7] & 255) << 16) | ((data[off + 8] & 255) << 8) | (data[off + 9] & 255));
                        CanbusFactory.sendParam(113, ((data[off + 10] & 255) << 8) | (data[off + 11] & 255));
                        CanbusFactory.sendParam(114, ((data[off + 12] & 255) << 16) | ((data[off + 13] & 255) << 8) | (data[off + 14] & 255));
                        CanbusFactory.sendParam(115, ((data[off + 15] & 255) << 8) | (data[off + 16] & 255));
                        return;
                    case 33: {
                        if (CanBusState.isEnabled()) {
                            // Bytes 2 to 5 feed the four rear sensors and bytes 6 to 9 the four
                            // front ones, each through mapValue.
                            HandlerMain.radarRl(mapValue(data[off + 2] & 255));
                            HandlerMain.radarRml(mapValue(data[off + 3] & 255));
                            HandlerMain.radarRmr(mapValue(data[off + 4] & 255));
                            HandlerMain.radarRr(mapValue(data[off + 5] & 255));
                            int frontLeft = data[off + 6] & 255;
                            int frontRight = data[off + 7] & 255;
                            int rearLeft = data[off + 8] & 255;
                            int rearRight = data[off + 9] & 255;
                            // When all four front bytes are 0, the radar display turns off.
                            // Otherwise it is raised, with radarnum 4 and a CONTROL_CAR_RADAR
                            // post, only when a front byte differs from the previous frame and the
                            // car is not reversing. The stored values are updated in every case.
                            if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
                                HandlerMain.radar(0);
                            } else if ((Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontRight || Type1Xp1Data.RadarFmr != rearLeft || Type1Xp1Data.RadarFr != rearRight) && DataMain.sHostBackcar == 0) {
                                HandlerMain.radar(1);
                                Type1Xp1Data.radarnum = 4;
                                CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                            }
                            Type1Xp1Data.RadarFl = frontLeft;
                            Type1Xp1Data.RadarFml = frontRight;
                            Type1Xp1Data.RadarFmr = rearLeft;
                            Type1Xp1Data.RadarFr = rearRight;
                            HandlerMain.radarFl(mapValue(data[off + 6] & 255));
                            HandlerMain.radarFml(mapValue(data[off + 7] & 255));
                            HandlerMain.radarFmr(mapValue(data[off + 8] & 255));
                            HandlerMain.radarFr(mapValue(data[off + 9] & 255));
                        }
                        return;
                    }
                    case 49: {
                        byte flags0 = data[off + 2];
                        byte flags1 = data[off + 3];
                        byte flags2 = data[off + 4];
                        byte flags3 = data[off + 5];
                        // Byte 2 bits 6, 3, 2 and 0 go to 10, 13, 62 and 11; byte 3 bit 4 goes to
                        // 12; byte 4 bits 5 and 4 go to 16 and 65, and its two 2-bit fields to 30
                        // and 29.
                        CanbusFactory.sendParam(10, (flags0 >> 6) & 1);
                        CanbusFactory.sendParam(13, (flags0 >> 3) & 1);
                        CanbusFactory.sendParam(62, (flags0 >> 2) & 1);
                        CanbusFactory.sendParam(12, ((flags1 >> 4) & 1) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(11, (flags0 >> 0) & 1);
                        CanbusFactory.sendParam(16, (flags2 >> 5) & 1);
                        CanbusFactory.sendParam(65, (flags2 >> 4) & 1);
                        CanbusFactory.sendParam(30, (flags2 >> 2) & 3);
                        CanbusFactory.sendParam(29, flags2 & 3);
                        // Bit 0 of byte 5 is pushed straight to widgetSlots on index 64.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 64, flags3 & 1);
                        // Each nibble of byte 6 is a mode that expands into three flags: 3 gives
                        // 0,0,1; 4 gives 1,0,1; 5 gives 0,1,1; 6 gives 0,1,0; 7 gives 1,1,0; 10
                        // gives 1,1,1; any other mode gives 0,0,0. The low nibble feeds 18 to 20
                        // and 77, the high nibble 22 to 24 and 87.
                        byte lowMode = (byte) (data[off + 6] & 15);
                        int lowFirst;
                        int lowSecond;
                        int lowThird;
                        if (lowMode == 3) {
                            lowFirst = 0;
                            lowSecond = 0;
                            lowThird = 1;
                        } else if (lowMode == 4) {
                            lowFirst = 1;
                            lowSecond = 0;
                            lowThird = 1;
                        } else if (lowMode == 5) {
                            lowFirst = 0;
                            lowSecond = 1;
                            lowThird = 1;
                        } else if (lowMode == 6) {
                            lowFirst = 0;
                            lowSecond = 1;
                            lowThird = 0;
                        } else if (lowMode == 7) {
                            lowFirst = 1;
                            lowSecond = 1;
                            lowThird = 0;
                        } else if (lowMode == 10) {
                            lowFirst = 1;
                            lowSecond = 1;
                            lowThird = 1;
                        } else {
                            lowFirst = 0;
                            lowSecond = 0;
                            lowThird = 0;
                        }
                        CanbusFactory.sendParam(18, lowFirst);
                        CanbusFactory.sendParam(19, lowSecond);
                        CanbusFactory.sendParam(20, lowThird);
                        CanbusFactory.sendParam(77, lowMode);
                        // The shift sign-extends a negative byte, but the & 15 keeps only the high
                        // nibble, so 0xA3 gives 10.
                        byte highMode = (byte) ((data[off + 6] >> 4) & 15);
                        int highFirst;
                        int highSecond;
                        int highThird;
                        if (highMode == 3) {
                            highFirst = 0;
                            highSecond = 0;
                            highThird = 1;
                        } else if (highMode == 4) {
                            highFirst = 1;
                            highSecond = 0;
                            highThird = 1;
                        } else if (highMode == 5) {
                            highFirst = 0;
                            highSecond = 1;
                            highThird = 1;
                        } else if (highMode == 6) {
                            highFirst = 0;
                            highSecond = 1;
                            highThird = 0;
                        } else if (highMode == 7) {
                            highFirst = 1;
                            highSecond = 1;
                            highThird = 0;
                        } else if (highMode == 10) {
                            highFirst = 1;
                            highSecond = 1;
                            highThird = 1;
                        } else {
                            highFirst = 0;
                            highSecond = 0;
                            highThird = 0;
                        }
                        CanbusFactory.sendParam(22, highFirst);
                        CanbusFactory.sendParam(23, highSecond);
                        CanbusFactory.sendParam(24, highThird);
                        CanbusFactory.sendParam(87, highMode);
                        int level2 = data[off + 7] & 255;
                        // Byte 7 is capped at 7.
                        CanbusFactory.sendParam(21, level2 > 7 ? 7 : level2);
                        int model;
                        // The persist.fyt.reversetemp system property swaps which of bytes 8 and 9
                        // feeds parameters 27 and 28. Raw 0xFE sends -2 and 0xFF sends -3. Other
                        // raw values are multiplied by 10 for lastSource 655681 and 1442113 and by
                        // 5 otherwise, so raw 44 gives 440 or 220.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            if (data[off + 8] == -2) {
                                CanbusFactory.sendParam(28, -2);
                            } else if (data[off + 8] == -1) {
                                CanbusFactory.sendParam(28, -3);
                            } else {
                                model = CanBusState.lastSource;
                                if (model == 655681 || model == 1442113) {
                                    CanbusFactory.sendParam(28, (data[off + 8] & 255) * 10);
                                } else {
                                    CanbusFactory.sendParam(28, (data[off + 8] & 255) * 5);
                                }
                            }
                            if (data[off + 9] == -2) {
                                CanbusFactory.sendParam(27, -2);
                            } else if (data[off + 9] == -1) {
                                CanbusFactory.sendParam(27, -3);
                            } else {
                                model = CanBusState.lastSource;
                                if (model == 655681 || model == 1442113) {
                                    CanbusFactory.sendParam(27, (data[off + 9] & 255) * 10);
                                } else {
                                    CanbusFactory.sendParam(27, (data[off + 9] & 255) * 5);
                                }
                            }
                        } else {
                            if (data[off + 8] == -2) {
                                CanbusFactory.sendParam(27, -2);
                            } else if (data[off + 8] == -1) {
                                CanbusFactory.sendParam(27, -3);
                            } else {
                                model = CanBusState.lastSource;
                                if (model == 655681 || model == 1442113) {
                                    CanbusFactory.sendParam(27, (data[off + 8] & 255) * 10);
                                } else {
                                    CanbusFactory.sendParam(27, (data[off + 8] & 255) * 5);
                                }
                            }
                            if (data[off + 9] == -2) {
                                CanbusFactory.sendParam(28, -2);
                            } else if (data[off + 9] == -1) {
                                CanbusFactory.sendParam(28, -3);
                            } else {
                                model = CanBusState.lastSource;
                                if (model == 655681 || model == 1442113) {
                                    CanbusFactory.sendParam(28, (data[off + 9] & 255) * 10);
                                } else {
                                    CanbusFactory.sendParam(28, (data[off + 9] & 255) * 5);
                                }
                            }
                        }
                        // Low nibble of byte 10.
                        CanbusFactory.sendParam(25, (data[off + 10] & 15));
                        model = CanBusState.lastSource;
                        if (model == 655681 || model == 1442113) {
                            // Byte 13 is multiplied by 5 and offset by 600, so raw 20 gives 700;
                            // raw 0 sends 0 instead of 600.
                            int rawRange = data[off + 13] & 255;
                            int range = (rawRange * 5) + 600;
                            if (rawRange == 0) {
                                HandlerMain.tempOut(0);
                            } else {
                                HandlerMain.tempOut(range);
                            }
                        }
                        return;
                    }
                    case 50: {
                        // The big-endian value from bytes 4 and 5 goes out both as a one-element
                        // array on 145 and as a plain value on 1032. Parameter 144 takes bytes 6
                        // and 7 the same way.
                        int combined = (data[off + 4] << 8 & 65280) | (data[off + 5] & 255);
                        CanbusFactory.sendParam(145, new int[]{combined});
                        CanbusFactory.sendParam(1032, (data[off + 4] << 8 & 65280) | (data[off + 5] & 255));
                        CanbusFactory.sendParam(144, new int[]{(data[off + 7] & 255) | (data[off + 6] << 8 & 65280)});
                        return;
                    }
                    case 65: {
                        if (CanBusState.isEnabled()) {
                            // Setting bit 7 moves 0x41 codes into the upper part of slotTable,
                            // apart from 0x11 codes below 128. Press and release then work as in
                            // the 0x11 default branch, without the special codes 5 to 9.
                            this.lastCommand = (data[off + 2] & 255) | 128;
                            byte pressState = data[off + 3];
                            int slot = 0;
                            int[][] table = this.slotTable;
                            while (slot < table.length) {
                                int code = this.lastCommand;
                                if (code == table[slot][0]) {
                                    if (code != 0) {
                                        this.currentSlot = slot;
                                    }
                                    break;
                                }
                                slot++;
                            }
                            if ((pressState & 255) != 0) {
                                if (slot < table.length) {
                                    CanbusKeys.sendKey(table[slot][1], 0);
                                }
                                return;
                            }
                            int heldSlot = this.currentSlot;
                            if (heldSlot < table.length && heldSlot != 255) {
                                CanbusKeys.sendKey(table[heldSlot][1], 1);
                            }
                            this.currentSlot = 255;
                            return;
                        }
                        return;
                    }
                    case 100:
                        // Commands 100 to 118 split bytes 2 and 3 into single bits and 2- or 3-bit
                        // fields. In several of them the first parameter is sent as a one-element
                        // array and the rest as plain values.
                        CanbusFactory.sendParam(159, new int[]{(data[off + 4] >> 1) & 1});
                        CanbusFactory.sendParam(160, (data[off + 4] >> 0) & 1);
                        return;
                    case 101: {
                        CanbusFactory.sendParam(147, new int[]{(data[off + 3] >> 6) & 3});
                        CanbusFactory.sendParam(148, (data[off + 3] >> 4) & 3);
                        CanbusFactory.sendParam(129, (data[off + 3] >> 3) & 1);
                        CanbusFactory.sendParam(130, (data[off + 3] >> 1) & 3);
                        CanbusFactory.sendParam(131, (data[off + 3] >> 0) & 1);
                        int model = CanBusState.lastSource;
                        // Only these two sources also send bit 6 of byte 2 as 163.
                        if (model == 655681 || model == 1442113) {
                            CanbusFactory.sendParam(163, (data[off + 2] >> 6) & 1);
                            return;
                        }
                        return;
                    }
                    case 102: {
                        int model = CanBusState.lastSource;
                        // These two sources read bits 4, 3 and 2 of byte 3 into 128, 127 and 125.
                        // Other sources read bits 3 to 0 into 125 to 128.
                        if (model == 655681 || model == 1442113) {
                            CanbusFactory.sendParam(128, new int[]{(data[off + 3] >> 4) & 1});
                            CanbusFactory.sendParam(127, (data[off + 3] >> 3) & 1);
                            CanbusFactory.sendParam(125, (data[off + 3] >> 2) & 1);
                            return;
                        }
                        CanbusFactory.sendParam(125, new int[]{(data[off + 3] >> 3) & 1});
                        CanbusFactory.sendParam(126, (data[off + 3] >> 2) & 1);
                        CanbusFactory.sendParam(127, (data[off + 3] >> 1) & 1);
                        CanbusFactory.sendParam(128, (data[off + 3] >> 0) & 1);
                        return;
                    }
                    case 103:
                        CanbusFactory.sendParam(120, new int[]{(data[off + 2] >> 3) & 1});
                        CanbusFactory.sendParam(121, data[off + 2] & 7);
                        CanbusFactory.sendParam(122, new int[]{(data[off + 3] >> 4) & 7});
                        CanbusFactory.sendParam(123, (data[off + 3] >> 2) & 3);
                        CanbusFactory.sendParam(124, data[off + 3] & 3);
                        return;
                    case 104:
                        CanbusFactory.sendParam(132, new int[]{(data[off + 3] >> 4) & 3});
                        CanbusFactory.sendParam(133, (data[off + 3] >> 3) & 1);
                        CanbusFactory.sendParam(134, (data[off + 3] >> 2) & 1);
                        CanbusFactory.sendParam(135, (data[off + 3] >> 0) & 3);
                        CanbusFactory.sendParam(157, (data[off + 2] >> 0) & 1);
                        CanbusFactory.sendParam(158, (data[off + 3] >> 6) & 3);
                        return;
                    case 105:
                        CanbusFactory.sendParam(149, new int[]{(data[off + 2] >> 6) & 1});
                        CanbusFactory.sendParam(136, (data[off + 2] >> 5) & 1);
                        CanbusFactory.sendParam(137, (data[off + 2] >> 4) & 1);
                        CanbusFactory.sendParam(138, (data[off + 2] >> 3) & 1);
                        CanbusFactory.sendParam(139, (data[off + 2] >> 2) & 1);
                        CanbusFactory.sendParam(140, (data[off + 2] >> 0) & 3);
                        CanbusFactory.sendParam(141, new int[]{(data[off + 3] >> 5) & 3});
                        CanbusFactory.sendParam(142, (data[off + 3] >> 3) & 3);
                        CanbusFactory.sendParam(143, (data[off + 3] >> 0) & 7);
                        CanbusFactory.sendParam(161, (data[off + 2] >> 7) & 1);
                        return;
                    case 117:
                        CanbusFactory.sendParam(150, new int[]{data[off + 3] & 1});
                        CanbusFactory.sendParam(151, (data[off + 3] >> 1) & 1);
                        return;
                    case 118:
                        CanbusFactory.sendParam(164, data[off + 2] & 255);
                        CanbusFactory.sendParam(165, data[off + 3] & 255);
                        return;
                    default:
                        return;
                }
            } else {
                // 0x85 frames carry a group byte. Group 1 holds six 2-byte values from byte 3 on
                // and group 2 holds twelve; any other group is ignored. For each pair,
                // ToolkitMisc.makeInt gets the later byte as its first argument. Only values that
                // change are stored and pushed.
                byte group = data[off + 2];
                if (group == 1) {
                    for (int j = 0; j < 6; j++) {
                        int value = ToolkitMisc.makeInt(data[off + 4 + (j * 2)], data[off + 3 + (j * 2)]);
                        if (this.levelsA[j] != value) {
                            this.levelsA[j] = value;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 168, new int[]{j, value}, null, null);
                        }
                    }
                } else if (group == 2) {
                    for (int j = 0; j < 12; j++) {
                        // Group 2 values are multiplied by 100 before the comparison, so stored
                        // and pushed values are both scaled.
                        int value = ToolkitMisc.makeInt(data[off + 4 + (j * 2)], data[off + 3 + (j * 2)]) * 100;
                        if (this.levelsB[j] != value) {
                            this.levelsB[j] = value;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 169, new int[]{j, value}, null, null);
                        }
                    }
                }
            }
        } else {
            // In a 0x84 frame, byte 2 is a mode, and bytes 4 and 3 form a 16-bit value, byte 4
            // high, multiplied by 100 when the mode is 0. Byte 3 = 0x10 and byte 4 = 0 give 1600
            // in mode 0 and 16 in mode 1. pendingMode keeps only bit 0 of the mode, but 167 gets
            // the full byte; sendLampCommand reads slotValues at 167 and 179.
            int mode = data[off + 2] & 255;
            int low = data[off + 3] & 255;
            int value = ((data[off + 4] & 255) << 8 | low) * (mode == 0 ? 100 : 1);
            pendingMode = mode & 1;
            CanbusFactory.sendParam(167, mode);
            CanbusFactory.sendParam(174, value);
            CanbusFactory.sendParam(179, data[off + 5] & 255);
            CanbusFactory.sendParam(176, data[off + 6] & 255);
        }
    }

    /**
     * Input 0 gives 15 and inputs 1 to 4 give 9, 6, 3 and 0; any other input keeps the initial 15.
     */
    public static int mapValue(int raw) {
        int level = 15;
        switch (raw) {
            case 0:
                break;
            case 1:
                level = 9;
                break;
            case 2:
                level = 6;
                break;
            case 3:
                level = 3;
                break;
            case 4:
                level = 0;
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * Sets the sync flags on the shared settings and restores the three persisted values; each
     * setter also resends its value. It then registers the timer, event and queue tasks that
     * onRelease removes.
     */
    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.audioSync = 1;
        config.muteSync = 1;
        config.sourceSync = 0;
        config.naviSync = 0;
        config.radioSync = 0;
        config.keySync = 1;
        this.mSph.addTick();
        // The defaults 0, 1 and 0 match the ones the setters compare against, so restoring writes
        // nothing back.
        setLevel(this.mSph.get(1, 0));
        setMuteState(this.mSph.get(2, 1));
        setSensorEnabled(this.mSph.get(3, 0));
        CanbusFactory.addTimerTask(this.timeTask);
        // Volume, mute, band and frequency notifications are added only when the bus state is
        // enabled at init time.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        }
        // lockState is the upper 16 bits of lastSource: 655681 >> 16 is 10 and 1442113 >> 16 is
        // 22. So the two sources singled out elsewhere are the ones that turn on sourceSync here;
        // radioSync is set only for 10.
        CanBusState.lockState = (CanBusState.lastSource >> 16) & 65535;
        switch (CanBusState.lockState) {
            case 10:
                this.settings.sourceSync = 1;
                this.settings.radioSync = 1;
                EventMain.NE_APP_ID.addNotify(this.radioTask, 1);
                break;
            case 22:
                this.settings.sourceSync = 1;
                this.settings.radioSync = 0;
                EventMain.NE_APP_ID.addNotify(this.radioTask, 1);
                break;
        }
        EventMain.NE_LANGUAGE.addNotify(this.sourceTask, 1);
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CanbusFactory.addToQueueJ(this.orientationTask);
        }
    }

    /**
     * Removes every tick, timer, queue entry and notification that onInit adds, and also takes
     * reversePollTask, pollTask and the mCarDisNormal timer off their lists.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        CanbusFactory.removeTimerTask(this.timeTask);
        SourceEvents.noteChanged.removeNotify(this.reversePollTask);
        CanbusFactory.removeFromQueueJ(this.orientationTask);
        CanbusFactory.removeTimerTask(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_LANGUAGE.removeNotify(this.sourceTask);
        CanbusKeys.removeCallbacks(this.pollTask);
        EventMain.NE_APP_ID.removeNotify(this.radioTask);
    }

    /**
     * Dispatches numeric command ids. Most cases check that intVals is non-null and long enough,
     * then send a fixed 227, 2, sub-code packet with the values cast to bytes. Ids 0 and 109 go
     * through the persisting setters and 1005 through setLevel.
     */
    @Override
    public void cmd(int id, int[] intVals, float[] floatVals, String[] strVals) {
        switch (id) {
            case 0:
                if (intVals != null && intVals.length > 0) {
                    setMuteState(intVals[0]);
                    return;
                }
                return;
            case 1:
                if (intVals != null && intVals.length > 1) {
                    ToolkitDev.writeMcu(new int[]{227, 2, 122, (byte) intVals[0], intVals[1]});
                    return;
                }
                return;
            case 2:
                if (intVals != null && intVals.length > 1) {
                    // -83 has the same low eight bits as the 173 that DelayedSend sends, so id 2
                    // sends that packet directly, without coalescing.
                    ToolkitDev.writeMcu(new int[]{227, 2, -83, (byte) intVals[0], intVals[1]});
                    return;
                }
                return;
            default:
                switch (id) {
                    case 99:
                        if (intVals != null && intVals.length > 0) {
                            ToolkitDev.writeMcu(new int[]{227, 2, -14, 7, (byte) intVals[0]});
                            return;
                        }
                        return;
                    case 101:
                        // Only the value 3 triggers the send; anything else is ignored.
                        if (intVals != null && intVals.length > 0 && intVals[0] == 3) {
                            ToolkitDev.writeMcu(new int[]{227, 2, -14, 6, -1});
                            return;
                        }
                        return;
                    case 102:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 108, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 103:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 107, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 104:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 109, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 105:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 110, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 106:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 111, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 107:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 61, (byte) intVals[0], (byte) intVals[1]});
                            return;
                        }
                        return;
                    case 108:
                        if (intVals != null && intVals.length > 0) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 75, 4, (byte) intVals[0]});
                            return;
                        }
                        return;
                    case 109:
                        if (intVals != null && intVals.length > 0) {
                            setSensorEnabled(intVals[0]);
                            return;
                        }
                        return;
                    case 110:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, -14, (byte) intVals[0], intVals[1]});
                            return;
                        }
                        return;
                    case 111:
                        if (intVals != null && intVals.length > 1) {
                            ToolkitDev.writeMcu(new int[]{227, 2, 123, (byte) intVals[0], intVals[1]});
                            return;
                        }
                        return;
                    case 112:
                        sendFrontCommand(1, intVals[0]);
                        return;
                    case 113:
                        sendFrontCommand(2, (byte) intVals[0]);
                        return;
                    case 114:
                        sendFrontCommand(4, (byte) intVals[0]);
                        return;
                    case 115:
                        sendFrontCommand(5, (byte) intVals[0]);
                        return;
                    case 116:
                        sendFrontCommand(7, (byte) intVals[0]);
                        return;
                    case 117:
                        sendFrontCommand(8, (byte) intVals[0]);
                        return;
                    case 220:
                        // pendingMode 0 sends 4 and 1 sends 1; other values send nothing.
                        if (pendingMode == 0) {
                            sendSettingPacket((byte) 4);
                            return;
                        } else if (pendingMode == 1) {
                            sendSettingPacket((byte) 1);
                            return;
                        } else {
                            return;
                        }
                    case 255:
                        if (intVals != null && intVals.length > 1) {
                            // The same button event goes out twice, as a checksummed CAN frame and
                            // as an MCU packet; sendChecksummedPacket fills the trailing 0 of
                            // bData.
                            byte[] bData = {90, -91, 2, 61, (byte) intVals[0], (byte) intVals[1], 0};
                            sendChecksummedPacket(bData);
                            ToolkitDev.writeMcu(new int[]{227, 2, 61, (byte) intVals[0], (byte) intVals[1], 0});
                            return;
                        }
                        return;
                    case 1003:
                        ToolkitDev.writeMcu(new int[]{227, 2, 242, 15, 1});
                        return;
                    case 1005:
                        if (intVals != null && intVals.length > 0) {
                            // Values up to 2 are raised by one, then the result is clamped to
                            // 1..3: 0 gives 1, 2 gives 3, 7 gives 3 and -5 gives 1. lastSource
                            // 655681 and 1442113 add 16, so 2 becomes 19.
                            if (intVals[0] <= 2) {
                                intVals[0] = intVals[0] + 1;
                            }
                            if (intVals[0] < 1) {
                                intVals[0] = 1;
                            } else if (intVals[0] > 3) {
                                intVals[0] = 3;
                            }
                            int model = CanBusState.lastSource;
                            if (model == 655681 || model == 1442113) {
                                intVals[0] = intVals[0] + 16;
                            }
                            setLevel(intVals[0]);
                            return;
                        }
                        return;
                    case 1029:
                        if (!hasLength(intVals, 3)) {
                            return;
                        }
                        // Touch coordinates are scaled from the screen size to a 1560 by 1900
                        // space and sent big-endian. With a 1024-pixel width, x 512 becomes 780.
                        // Only intVals[0] equal to 0 is sent.
                        int x2 = (intVals[1] * 1560) / ObjApp.getWidth();
                        int y = (intVals[2] * 1900) / ObjApp.getHeight();
                        if (intVals[0] == 0) {
                            ToolkitDev.writeMcu(new int[]{227, 6, 44, 1, x2 >> 8, x2 & 255, y >> 8, y & 255, 0});
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Works only while enabled with volumeSync 1. It clamps the argument to 0..36 and looks it up
     * in selectedRangeTable, and pollTask later sends the result.
     */
    @Override
    public void setTempValue(int intValue) {
        if (!CanBusState.isEnabled() || this.settings.volumeSync != 1) {
            return;
        }
        selectedIndex = selectedRangeTable[ToolkitMath.clamp(intValue, 0, 36)];
    }

    /**
     * The targets come from DataSound.EQ_GAIN_SRC: each of the first three gains is halved by the
     * shift, clamped to 0..10 and looked up in tempTable.
     */
    @Override
    public void setFanLevel(int[] fanValues) {
        if (CanBusState.isEnabled() && this.settings.eqSync == 1) {
            int[] eqLevels = DataSound.EQ_GAIN_SRC;
            seatHeatLeft = tempTable[ToolkitMath.clamp(eqLevels[0] >> 1, 0, 10)];
            seatHeatRight = tempTable[ToolkitMath.clamp(eqLevels[1] >> 1, 0, 10)];
            seatHeatRear = tempTable[ToolkitMath.clamp(eqLevels[2] >> 1, 0, 10)];
        }
    }

    /**
     * The targets come from DataSound.sFadeSrc and sBalSrc, each clamped to 0..16 and looked up in
     * levelTable.
     */
    @Override
    public void setRearLevel(int[] levelValues) {
        if (CanBusState.isEnabled() && this.settings.balanceSync == 1) {
            climateLeft = levelTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            climateRight = levelTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Steps the level in slotValues[179] up or down and sends it with sub-code 8. It wraps at 12
     * when slotValues[167] is 0 and at 6 when it is 1, and sends nothing for other values. Up from
     * 12 with type 0 sends 1, and down from 1 sends 12.
     */
    public void sendLampCommand(int level) {
        int currentLevel = CanBusState.slotValues[179];
        int deviceType = CanBusState.slotValues[167];
        if (level == 0) {
            if (deviceType == 0) {
                int nextLevel = currentLevel + 1;
                ToolkitDev.writeMcu(new int[]{227, 2, -15, 8, nextLevel > 12 ? 1 : nextLevel});
            } else if (deviceType == 1) {
                int nextLevel = currentLevel + 1;
                ToolkitDev.writeMcu(new int[]{227, 2, -15, 8, nextLevel > 6 ? 1 : nextLevel});
            }
        } else if (level == 1) {
            if (deviceType == 0) {
                int step = currentLevel - 1;
                ToolkitDev.writeMcu(new int[]{227, 2, -15, 8, step > 0 ? step : 12});
            } else if (deviceType == 1) {
                int step = currentLevel - 1;
                ToolkitDev.writeMcu(new int[]{227, 2, -15, 8, step > 0 ? step : 6});
            }
        }
    }

    /**
     * Sends a press and then a release of the same button, first as two checksummed CAN frames
     * with state 1 then 0, then as two MCU packets. For button 1 the CAN checksums are 64 and 63.
     */
    public final void pressButton(int button) {
        byte[] pressed = new byte[7];
        pressed[0] = 90;
        pressed[1] = -91;
        pressed[2] = 2;
        pressed[3] = 61;
        byte code = pressed[4] = (byte) button;
        pressed[5] = 1;
        pressed[6] = 0;
        sendChecksummedPacket(pressed);
        sendChecksummedPacket(new byte[]{90, -91, 2, 61, code, 0, 0});
        ToolkitDev.writeMcu(new int[]{227, 2, 61, button, 1});
        ToolkitDev.writeMcu(new int[]{227, 2, 61, button, 0});
    }

    /**
     * Maps a switch id and a wanted state to a button press. For ids 33 to 38 the press is sent
     * only when the wanted state differs from the current value in slotValues, so the button acts
     * as a toggle: id 33 with enable 1 presses button 1 only if slotValues[10] is 0. The slot
     * indices 10, 11, 13, 65, 16 and 12 are among those a 0x31 frame passes to sendParam. Ids 39,
     * 41 and 42 always press one of two buttons.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values == null || values.length < 2) {
            return;
        }
        int id = values[0];
        int enable = values[1];
        switch (id) {
            case 33:
                if (enable != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        pressButton(1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[10] == 1) {
                    pressButton(1);
                    return;
                } else {
                    return;
                }
            case 34:
                if (enable != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        pressButton(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    pressButton(2);
                    return;
                } else {
                    return;
                }
            case 35:
                if (enable != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        pressButton(4);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 1) {
                    pressButton(4);
                    return;
                } else {
                    return;
                }
            case 36:
                if (enable != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        pressButton(5);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 1) {
                    pressButton(5);
                    return;
                } else {
                    return;
                }
            case 37:
                if (enable != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        pressButton(6);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 1) {
                    pressButton(6);
                    return;
                } else {
                    return;
                }
            case 38:
                // Unlike ids 33 to 37, id 38 acts only on exactly 1 or 0; other values do nothing.
                if (enable == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        pressButton(7);
                        return;
                    }
                    return;
                } else if (enable == 0 && CanBusState.slotValues[12] == 1) {
                    pressButton(7);
                    return;
                } else {
                    return;
                }
            case 39:
                if (enable == -1) {
                    pressButton(11);
                    return;
                } else {
                    pressButton(12);
                    return;
                }
            case 41:
                if (enable != 0) {
                    pressButton(13);
                    return;
                } else {
                    pressButton(14);
                    return;
                }
            case 42:
                if (enable != 0) {
                    pressButton(15);
                    return;
                } else {
                    pressButton(16);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Replays current state to a new callback. Indexes 168, 169, 170 and 172 send every array
     * entry as {index, value} pairs, other indexes up to 180 send the single slotValues entry, and
     * indexes outside 0..180 send nothing.
     */
    @Override
    public void register(IModuleCallback request, int index, int dataMask) {
        if (index >= 0 && index < 181) {
            switch (index) {
                case 168:
                    for (int i = 0; i < 6; i++) {
                        ModuleCallbackList.update(request, index, new int[]{i, this.levelsA[i]}, null, null);
                    }
                    return;
                case 169:
                    for (int j = 0; j < 12; j++) {
                        ModuleCallbackList.update(request, index, new int[]{j, this.levelsB[j]}, null, null);
                    }
                    return;
                case 170:
                    for (int k = 0; k < 30; k++) {
                        ModuleCallbackList.update(request, index, new int[]{k, this.valuesB[k]}, null, null);
                    }
                    return;
                case 172:
                    for (int l = 0; l < 30; l++) {
                        ModuleCallbackList.update(request, index, new int[]{l, this.valuesA[l]}, null, null);
                    }
                    return;
                default:
                    ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
                    return;
            }
        }
    }

    // No file of the tree holds this; written from its callers.
    private static final class SourceEvents {
        /**
         * Event whose notify list onRelease removes reversePollTask from.
         */
        static final util.NotifyEvent noteChanged = new util.NotifyEvent();
    }
}
