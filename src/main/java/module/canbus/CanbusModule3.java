/*
 * Decodes framed vehicle-bus bytes into numbered parameters, radar levels, key events and a
 * display name, and sends settings and adjustments back out as MCU writes and checksummed bus
 * frames. Incoming bytes go to onReceive, which rebuilds frames across calls in a 1024-byte buffer
 * and passes each frame with a valid checksum to parseFrame, which hands it to one decoder per
 * command byte. There are two outgoing paths. The first is direct writes from cmd, onSwitchCommand
 * and modeTask. The second is pollTask, which compares the readings stored by
 * cmdInspectCarCondition with targets derived from DataSound values and schedules coalesced
 * DelayedCommand writes. The readings, targets and pending commands are static, so all instances
 * share them; onInit must run first because it picks the enabled sections from
 * CanBusState.lockState and, for some states, creates the DelayedCommand entries and registers
 * pollTask.
 */
package module.canbus;

import module.sound.DataSound;

import dev.ToolkitDev;
import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import module.main.DataMain;
import module.main.HandlerMain;
import util.IReceiver;
import util.ModuleCallbackList;
import util.HandlerHelper;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.ConcurrentSparseArray;
import util.ToolkitPlatform;
import dev.EventReceiver;

import java.util.Arrays;

/**
 * Instance state covers the receive buffer, cached parameters, key selection and poll counters;
 * the readings, targets and pendingCommands are static and shared by every instance.
 */
public class CanbusModule3 extends BaseModule implements IReceiver {


    /**
     * Reading from byte 2 of the 0xA6 frame (-90 as a signed byte), clamped to 0..63; pollTask
     * compares it with targetValue, and sendVolumeLevel steps towards the target.
     */
    public static int currentValue = 0;
    
    /**
     * Targets set by setRearLevel through heatLevels; pollTask compares frontHeatLevel with
     * tempIndexLeft and rearHeatLevel with tempIndexRight.
     */
    public static int rearHeatLevel = 0;
    public static int frontHeatLevel = 0;
    /**
     * Compared with currentValue; written by setTempValue and again on every pollTask run from
     * valueTable.
     */
    public static int targetValue = 0;
    /**
     * Readings from bytes 5, 6 and 7 of the 0xA6 frame, clamped to 0..10, each compared in
     * pollTask with the matching seatTarget field.
     */
    public static int seatLevelA = 0;
    public static int seatLevelB = 0;
    public static int seatLevelC = 0;

    /**
     * Targets set by setFanLevel from DataSound.EQ_GAIN_SRC; a mismatch with the matching
     * seatLevel reading makes pollTask schedule command 4, 5 or 6.
     */
    public static int seatTargetA = 0;
    public static int seatTargetB = 0;
    public static int seatTargetC = 0;

    /**
     * One entry for each word index 0..14 of the 0x17 frame, holding the last {index, value} array
     * that CanbusFactory.sendCommand accepted; entries stay null until such a frame arrives, and
     * register replays them for id 109.
     */
    public int[][] parameterCache = new int[15][];

    /**
     * Readings from bytes 4 (left) and 3 (right) of the 0xA6 frame, clamped to 0..14.
     */
    public static int tempIndexLeft = 0;
    public static int tempIndexRight = 0;
    /**
     * Key code from byte 4 of the most recent 0x11 frame while the bus is enabled; starts at 255.
     */
    public int currentKey = 255;
    /**
     * Row of keyTable whose key is held; 255 means none, and every release frame resets it to 255.
     */
    public int selectedIndex = 255;


    /**
     * Rows of {incoming key code, key passed to CanbusKeys}; cmdStationData searches column 0
     * linearly and sends column 1.
     */
    public int[][] keyTable = new int[][]{};


    /**
     * Indexed by setTempValue and pollTask with a value clamped to 0..36 to obtain targetValue.
     */
    public static final int[] valueTable = new int[]{ };

    /**
     * Identity map for seat targets: each index 0..10 yields itself.
     */
    public static final int[] zoneLevels = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Maps a fade or balance value clamped to 0..16 onto 0..14. Indexes 0 and 1 both give 0 and
     * indexes 15 and 16 both give 14, so index 5 yields 4.
     */
    public static final int[] heatLevels = new int[]{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};

    // Keeps only the latest value per command and sends it once after the delay.
    public static class DelayedCommand implements Runnable {
        /**
         * Written after 227, 2, 173 in each MCU write; 173 is the same byte (0xAD) as the -83 used
         * by sendSettingE.
         */
        public final int commandId;
        public final int delayMs;

        /**
         * Each submit overwrites this, so only the newest value reaches the MCU.
         */
        public int value;

        /**
         * True from a post until the matching run finishes; both methods hold this object's lock,
         * so submit and run agree on it across the calling thread and the handler thread.
         */
        public boolean scheduled = false;

        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        /**
         * Example: submit(3) followed by submit(7) within 100 ms posts only once, and the single
         * run writes 7.
         */
        public synchronized void submit(int value) {
            this.value = value;

            if (!scheduled) {

                scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {

            ToolkitDev.writeMcu(227, 2, 173, commandId, value);
            scheduled = false;
        }
    }

    /**
     * Keyed by command ids 1..6 and filled only by init; scheduleCommand drops values for ids with
     * no entry, so no section sends anything until init has run.
     */
    public static final ConcurrentSparseArray<DelayedCommand> pendingCommands = new ConcurrentSparseArray<>();

    /**
     * Runs from onInit only for lockState 1, 2, 4 or 8 with the bus enabled. Each call replaces
     * all six entries, and a replaced entry that is already posted still runs. Ids in use: 1
     * volume step, 2 rear heat, 3 front heat, 4 to 6 seat targets A to C.
     */
    public final void init() {

        pendingCommands.put(0X03, new DelayedCommand(3, 100));
        pendingCommands.put(0X02, new DelayedCommand(2, 100));
        pendingCommands.put(0X04, new DelayedCommand(4, 100));
        pendingCommands.put(0X06, new DelayedCommand(6, 100));
        pendingCommands.put(0X05, new DelayedCommand(5, 100));
        pendingCommands.put(0X01, new DelayedCommand(1, 100));
    }

    /**
     * Ignores ids without an entry; otherwise the value joins that id's single pending 100 ms
     * write.
     */
    public static void scheduleCommand(int commandId, int value) {
        final DelayedCommand cmd = pendingCommands.get(commandId);
        if (cmd != null) {
            cmd.submit(value);
        }
    }

    /**
     * Turns a level byte from the 0x41 frame into the value passed to HandlerMain: 1 gives 1, 2
     * gives 3, 3 gives 6 and 4 gives 9, while 0 and any other byte, such as 7, give 15.
     */
    public static int mapLevelValue(int level) {
        switch (level) {
            case 0: return 15;
            case 1: return 1;
            case 2: return 3;
            case 3: return 6;
            case 4: return 9;
            default: return 15;
        }
    }


    /**
     * Holds bytes not yet consumed between onReceive calls; at the end of each call any unparsed
     * bytes are moved to the front.
     */
    public final byte[] receiveBuffer = new byte[1024];
    /**
     * Number of valid bytes at the start of receiveBuffer.
     */
    public int bufferLength = 0;
    /**
     * Scan position during one onReceive call; reset to 0 after compaction.
     */
    public int frameStart = 0;
    /**
     * Zero when no frame is waiting. Otherwise it is the checksum index of an incomplete frame
     * already moved to the buffer start, so that frame's header is at 0 and its length byte at 2.
     */
    public int pendingFrameEnd = 0;

    // Frames start with 0x5A 0xA5 and a length byte; the byte at the frame end is a checksum.
    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) return;

        // Input larger than the buffer is fed back in 1024-byte slices, so the steps below can
        // assume data.length is at most 1024; 2500 bytes become slices of 1024, 1024 and 452.
        if (data.length > receiveBuffer.length) {
            for (int pos = 0; pos < data.length; pos += receiveBuffer.length) {
                onReceive(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + receiveBuffer.length)));
            }
            return;
        }

        int newTotal = bufferLength + data.length;
        // If the new bytes would not fit after those already held, all held bytes are discarded,
        // including a partial frame, and the new data starts at index 0.
        if (newTotal > 1024) {
            bufferLength = 0;
            frameStart = 0;
            pendingFrameEnd = 0;
        }

        System.arraycopy(data, 0, receiveBuffer, bufferLength, data.length);
        bufferLength += data.length;

        // A partial frame from an earlier call sits at the buffer start; it is checked only once
        // its checksum index holds valid data.
        if (pendingFrameEnd != 0) {
            // Still too short: return without scanning, so bytes after the partial frame are not
            // searched yet.
            if (pendingFrameEnd >= bufferLength) return;

            int checksum = receiveBuffer[2];
            for (int i = 3; i < pendingFrameEnd; i++) {
                checksum = (byte) (receiveBuffer[i] + checksum);
            }

            // Both sides are signed bytes, so the comparison uses the wrapped 8-bit sum.
            if (((byte) (((byte) (checksum - 1)) & 0xFF)) == receiveBuffer[pendingFrameEnd]) {
                // The length byte at index 2 becomes the parse offset, as it does in the scan
                // below.
                parseFrame(receiveBuffer, 2, receiveBuffer[2] & 0xFF);
                frameStart = pendingFrameEnd + 1;
            } else {
                // On a bad checksum the scan resumes at index 2, past the two header bytes, and
                // looks for a new header inside the rejected data.
                frameStart = 2;
            }
            pendingFrameEnd = 0;
        }

        // The scan stops while frameStart+3 is still inside the data, so header, length and
        // command bytes can always be read; with 10 valid bytes the last position tried is 6.
        int limit = bufferLength - 3;
        while (frameStart < limit) {
            // 90 and -91 are 0x5A and 0xA5 as signed bytes.
            if (receiveBuffer[frameStart] == 90 &&
                receiveBuffer[frameStart + 1] == -91) {

                if (pendingFrameEnd <= 512) {
                    // Checksum index is the length plus 4 past the header; a header at 10 with
                    // length 3 gives 17.
                    pendingFrameEnd = (receiveBuffer[frameStart + 2] & 0xFF) + frameStart + 4;

                    // Incomplete frame: keep its end relative to the frame start for the next call.
                    if (pendingFrameEnd >= bufferLength) {
                        // Stored relative to the header. The compaction at the end of this call
                        // moves the header to index 0, which makes the value absolute again for
                        // the check at the top of the next call.
                        pendingFrameEnd -= frameStart;
                        break;
                    }

                    // The sum runs from the length byte through the byte before the checksum, then
                    // 1 is subtracted. Example: 5A A5 01 41 00 sums to 0x01+0x41+0x00 = 0x42, so
                    // the checksum byte must be 0x41.
                    int checksum = receiveBuffer[frameStart + 2];
                    for (int i = frameStart + 3; i < pendingFrameEnd; i++) {
                        checksum = (byte) (receiveBuffer[i] + checksum);
                    }

                    if (((byte) (((byte) (checksum - 1)) & 0xFF)) == receiveBuffer[pendingFrameEnd]) {
                        // Decoders run synchronously on the shared buffer, so they must read their
                        // bytes before the compaction below overwrites them.
                        parseFrame(receiveBuffer, frameStart + 2, receiveBuffer[frameStart + 2] & 0xFF);
                        // Points at the checksum byte; the increment at the loop bottom then moves
                        // just past it.
                        frameStart = pendingFrameEnd;
                    } else {
                        // Together with the increment at the loop bottom, this moves the scan two
                        // bytes ahead.
                        frameStart++;
                    }

                    pendingFrameEnd = 0;
                } else {
                    pendingFrameEnd = 0;
                }
            }
            frameStart++;
        }

        // Bytes before frameStart are consumed and the rest, including any partial frame, move to
        // the front; 40 valid bytes with frameStart 30 leave 10 bytes at 0..9.
        if (frameStart != 0) {
            int remaining = bufferLength - frameStart;
            bufferLength = remaining;

            if (bufferLength != 0) {
                System.arraycopy(receiveBuffer, frameStart, receiveBuffer, 0, remaining);
            }
            frameStart = 0;
        }
    }


    /**
     * Defaults are set first and the lockState switch then overrides them. A lockState with no
     * case keeps these defaults and never calls init or registers pollTask. The five-second query
     * is posted last, whatever the state.
     */
    @Override
    public void onInit() {
        settings.labels = new String[]{""};
        settings.visible = 1;
        settings.sectionIndex = 0;
        settings.layoutMode = 0;
        settings.menuEnabled = 1;
        // Key codes handled by onSwitchCommand, one case for each.
        settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};

        // initTask is queued only on a portrait-screen platform, and onRelease removes it under
        // the same test.
        if (ToolkitPlatform.isScreenPort()) {

            CanbusFactory.addToQueueI(initTask);
        }
        // Registers modeTask with the NE_MCUAIR notifier; onRelease removes it.
        EventReceiver.NE_MCUAIR.addNotify(modeTask, 1);

        final int lockState = CanBusState.lockState;


         switch (lockState) {
             
             // These states enable all three sections. With the bus enabled, init creates the
             // DelayedCommand entries before pollTask is registered, so scheduled sends have
             // entries to use.
             case 1:
             case 4:
             case 8:
                
                 settings.labels = new String[]{""};
                 settings.visible = 1;
                 settings.sectionIndex = 0;
                 settings.layoutMode = 0;
                 settings.leftEnabled = 1;
                 settings.rightEnabled = 1;
                 settings.centerEnabled = 1;
                 if (CanBusState.isEnabled()) {
                     init();
                     CanbusKeys.register(pollTask);
                     refreshState();
                 }
                 break;
                 // Same settings and start-up as the cases above.
                 case 2:
             
                 settings.labels = new String[]{""};
                 settings.visible = 1;
                 settings.sectionIndex = 0;
                 settings.layoutMode = 0;
                 settings.leftEnabled = 1;
                 settings.rightEnabled = 1;
                 settings.centerEnabled = 1;
                 if (CanBusState.isEnabled()) {
                     init();
                     CanbusKeys.register(pollTask);
                     refreshState();
                 }
                 break;
                 // All sections disabled: pollTask is not registered, and the send methods and
                 // section setters return early.
                 case 0:
                 case 3:
                 case 7:
                 case 11:
             
                 settings.labels = new String[]{""};
                 settings.visible = 1;
                 settings.sectionIndex = 0;
                 settings.layoutMode = 0;
                 settings.leftEnabled = 0;
                 settings.rightEnabled = 0;
                 settings.centerEnabled = 0;
                 break;
                 // Labels depend on orientation at init time, a one-entry array in portrait and
                 // null otherwise; all sections are disabled.
                 case 5:
                 case 6:

                 if (App.getInstance().getResources().getConfiguration().orientation
                             == Configuration.ORIENTATION_PORTRAIT) {
                         settings.labels = new String[]{""};
                     } else {
                     settings.labels = null;
                 }
                 settings.visible = 1;
                 settings.sectionIndex = 0;
                 settings.layoutMode = 0;
                 settings.leftEnabled = 0;
                 settings.rightEnabled = 0;
                 settings.centerEnabled = 0;
                 break;
                 // Same as cases 5 and 6 except that layoutMode is 1.
                 case 9:
                 case 10:

                 if (App.getInstance().getResources().getConfiguration().orientation
                             == Configuration.ORIENTATION_PORTRAIT) {
                         settings.labels = new String[]{""};
                     } else {
                     settings.labels = null;
                 }
                 settings.visible = 1;
                 settings.sectionIndex = 0;
                 settings.layoutMode = 1;
                 settings.leftEnabled = 0;
                 settings.rightEnabled = 0;
                 settings.centerEnabled = 0;
                 break;
         }

        // Set only after the lockState-specific settings are in place.
        settings.ready = 1;
        // queryTask runs once, five seconds later, on HandlerRemove; onRelease does not remove it.
        HandlerHelper.postDelayed(HandlerRemove.getInstance(), queryTask, 5000L);
    }

    /**
     * Reverses the initTask, modeTask and pollTask registrations from onInit, using the same
     * portrait test for initTask; pendingCommands entries are left in place.
     */
    @Override
    public void onRelease() {

        if (ToolkitPlatform.isScreenPort()) {
            CanbusFactory.removeFromQueueI(initTask);}
        EventReceiver.NE_MCUAIR.removeNotify(modeTask);
        CanbusKeys.unregister(pollTask);
    }

    @Override
    public void onSwitchCommand(int[] values) {

        // values[0] is one of settings.keyCodes and values[1] the requested state; shorter arrays
        // are ignored.
        if (values == null || values.length < 2) return;
        switch (values[0]) {

            // Slot 21 is the id that cmdAirConditionData uses for byte 7. Switching on sends a
            // press only while the slot is 0, with 0x0C on special car types and 0x01 otherwise;
            // switching off sends 0x01 only while the slot is above 0.
            case 33:
                if (values[1] != 0) {

                        if ((CanBusState.slotValues[21]) == 0) {
                            if (this.isSpecialCarType()) {
                                this.sendWithCooldown(0x0C);
                            } else {
                                this.sendWithCooldown(0x01);
                            }
                        }

                } else {

                    if (CanBusState.slotValues[21] > 0) {
                        this.sendWithCooldown(0x01);
                    }
                }
                break;

            // Each toggle below sends the same mode for on and off, but only when its slot shows
            // the opposite state (0 before on, 1 before off), so a repeated request sends nothing.
            // Slots 11, 13, 65, 16 and 12 are ids that cmdAirConditionData writes.
            case 34:

                if (values[1] != 0) {

                    if ((CanBusState.slotValues[11]) == 0) {
                        this.sendWithCooldown(0x02);
                    }
                } else if (CanBusState.slotValues[11] == 1) {
                    this.sendWithCooldown(0x02);
                }
                break;

            case 35:

                if (values[1] != 0) {

                    if ((CanBusState.slotValues[13]) == 0) {
                        this.sendWithCooldown(0x04);
                    }
                } else if (CanBusState.slotValues[13] == 1) {
                    this.sendWithCooldown(0x04);
                }
                break;

            case 36:

                if (values[1] != 0) {

                    if ((CanBusState.slotValues[65]) == 0) {
                        this.sendWithCooldown(0x05);
                    }
                } else if (CanBusState.slotValues[65] == 1) {
                    this.sendWithCooldown(0x05);
                }
                break;

            case 37:

                if (values[1] != 0) {

                    if ((CanBusState.slotValues[16]) == 0) {
                        this.sendWithCooldown(0x06);
                    }
                } else if (CanBusState.slotValues[16] == 1) {
                    this.sendWithCooldown(0x06);
                }
                break;

            // Unlike the other toggles, only exactly 1 or 0 have an effect here; other values do
            // nothing.
            case 38:

                if (values[1] == 1) {

                    if ((CanBusState.slotValues[12]) == 0) {
                        this.sendWithCooldown(0x07);
                    }
                } else if (values[1] == 0 && CanBusState.slotValues[12] == 1) {
                    this.sendWithCooldown(0x07);
                }
                break;

            // -1 sends 0x0B; any other value, 0 included, sends 0x0C.
            case 39:

                if (values[1] == -1) {

                    this.sendWithCooldown(0x0B);
                } else {

                    this.sendWithCooldown(0x0C);
                }
                break;

            // Non-zero and zero select two different modes without checking a slot.
            case 41:

                if (values[1] != 0) {

                    this.sendWithCooldown(0x0D);
                } else {

                    this.sendWithCooldown(0x0E);
                }
                break;

            case 42:

                if (values[1] != 0) {

                    this.sendWithCooldown(0x0F);
                } else {

                    this.sendWithCooldown(0x10);
                }
                break;
        }
    }

    /**
     * offset points at the frame's length byte, and the command is the byte after it. Each case
     * first checks that its decoder's highest index lies inside the array; 0x31, for example,
     * reads up to offset+13. The check is against the array size, not the frame length. -90 and
     * -16 are 0xA6 and 0xF0; other commands are ignored.
     */
    @Override
    public void parseFrame(byte[] buf, int offset, int length) {
        if (!hasBytes(buf, offset, 1)) return;
        byte cmd = buf[offset + 1];
        switch (cmd) {
            case -90:
                if (hasBytes(buf, offset, 8)) cmdInspectCarCondition(buf, offset, length);
                break;
            case -16:
                // length must be at least 2 so that cmdReg's string length, length-2, is not
                // negative.
                if (length >= 2 && hasBytes(buf, offset, length - 1)) cmdReg(buf, offset, length);
                break;
            case 0x11:
                if (hasBytes(buf, offset, 9)) cmdStationData(buf, offset, length);
                break;
            case 0x13:
                if (hasBytes(buf, offset, 13)) cmdDashData(buf, offset, length);
                break;
            case 0x17:
                if (hasBytes(buf, offset, 62)) cmdWorkSettingInfo0(buf, offset, length);
                break;
            case 0x41:
                if (hasBytes(buf, offset, 9)) cmdStateData(buf, offset, length);
                break;
            case 0x31:
                if (hasBytes(buf, offset, 13)) cmdAirConditionData(buf, offset, length);
                break;
            case 0x32:
                if (hasBytes(buf, offset, 7)) cmdExtendedValues(buf, offset, length);
                break;
            case 0x65:
                if (hasBytes(buf, offset, 3)) cmdWorkSettingInfo2(buf, offset, length);
                break;
            case 0x66:
                if (hasBytes(buf, offset, 3)) cmdWorkSettingInfo3(buf, offset, length);
                break;
            case 0x67:
                if (hasBytes(buf, offset, 3)) cmdWorkSettingInfo4(buf, offset, length);
                break;
            case 0x68:
                if (hasBytes(buf, offset, 3)) cmdWorkSettingInfo5(buf, offset, length);
                break;
        }
    }

    /**
     * True when buf[offset + lastIndex] can be read; a null array or a negative argument gives
     * false.
     */
    private static boolean hasBytes(byte[] buf, int offset, int lastIndex) {
        return buf != null && offset >= 0 && lastIndex >= 0 && offset + lastIndex < buf.length;
    }

    /**
     * Bits 1 and 0 of byte 8 go out as parameters 119 and 120 in every case. The readings that
     * pollTask uses are stored only while the bus is enabled, each clamped to the range its target
     * can take.
     */
    private void cmdInspectCarCondition(byte[] buf, int offset, int length) {

        CanbusFactory.sendParam(119, new int[]{buf[offset + 8] >> 1 & 1});
        CanbusFactory.sendParam(120, buf[offset + 8] & 1);
        if (CanBusState.isEnabled()) {

            currentValue = ToolkitMath.clamp(buf[offset + 2] & 0xFF, 0, 63);
            tempIndexRight = ToolkitMath.clamp(buf[offset + 3] & 0xFF, 0, 14);
            tempIndexLeft = ToolkitMath.clamp(buf[offset + 4] & 0xFF, 0, 14);
            seatLevelA = ToolkitMath.clamp(buf[offset + 5] & 0xFF, 0, 10);
            seatLevelB = ToolkitMath.clamp(buf[offset + 6] & 0xFF, 0, 10);
            seatLevelC = ToolkitMath.clamp(buf[offset + 7] & 0xFF, 0, 10);
        }
    }

    /**
     * Needs the bus enabled and the left section on; the argument is clamped to 0..36 before the
     * lookup, so 40 uses index 36.
     */
    @Override
    public void setTempValue(int value) {

        if (!CanBusState.isEnabled() || settings.leftEnabled != 1 )
            return;

            int a = ToolkitMath.clamp(value, 0, 36);
            targetValue = valueTable[a];
        }

    /**
     * The argument is not read. Targets come from DataSound.EQ_GAIN_SRC entries 0..2, halved and
     * clamped to 0..10, so a gain of 15 gives 7 and a negative gain gives 0.
     */
    @Override
    public void setFanLevel(int[] value) {

        if (CanBusState.isEnabled() && settings.centerEnabled == 1) {
            seatTargetA = zoneLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            seatTargetB = zoneLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            seatTargetC = zoneLevels[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    /**
     * The argument is not read; sFadeSrc sets the front target and sBalSrc the rear one, each
     * clamped to 0..16 and mapped through heatLevels.
     */
    @Override
    public void setRearLevel(int[] value) {

        if (CanBusState.isEnabled() && settings.rightEnabled == 1) {
            frontHeatLevel = heatLevels[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            rearHeatLevel = heatLevels[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Each case normalises values[0] in place before sending, so the caller sees the adjusted
     * value afterwards. Except for 13 and 17, cases ignore a null or empty array; case 17 requires
     * at least one element. Index 14 and unknown indexes do nothing.
     */
    @Override
    public void cmd(int cmd, int[] values, float[] fValues, String[] strings) {

        switch (cmd) {

            // Clamped to 1..5, so 7 becomes 5, then sent as sub 1 of sendSettingA.
            case 0:

                if (values != null && values.length > 0) {
                    if (values[0] < 1) {
                        values[0] = 1;

                    } else if (values[0] > 5) {
                        values[0] = 5;
                    }
                    sendSettingA(1, values[0]);
                }
                break;

            // Any non-zero value becomes 1, making this an on/off flag, like the other cases that
            // use the same test.
            case 1:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(2, values[0]);
                }
                break;

            case 2:

                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;

                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendSettingA(2, values[0]);
                }
                break;

            case 3:

                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;

                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }
                    sendSettingA(3, values[0]);
                }
                break;

            case 4:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(1, values[0]);
                }
                break;

            // Inverted: 0 sends 1 and 1 sends 0; other values send nothing.
            case 5:

                if (values != null && values.length > 0) {
                    switch (values[0]) {
                        case 0:
                            sendSettingB(0x03, 0x01);
                            break;
                        case 1:
                            sendSettingB(0x03, 0x00);
                            break;
                    }
                }
                break;

            case 6:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(4, values[0]);
                }
                break;

            case 7:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(5, values[0]);
                }
                break;

            case 8:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingD(1, values[0]);
                }
                break;

            case 9:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingD(2, values[0]);
                }
                break;

            case 10:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingC(1, values[0]);
                }
                break;

            // Incremented before clamping, so a caller's 0..4 goes out as 1..5 and values[0] is
            // left one higher.
            case 11:

                if (values != null && values.length > 0) {
                    values[0]++;
                    if (values[0] < 1) {
                        values[0] = 1;

                    } else if (values[0] > 5) {
                        values[0] = 5;
                    }
                    sendSettingC(2, values[0]);
                }
                break;

            // 0 and 1 go out as 1 and 2; other values are dropped.
            case 12:

                if (values != null && values.length > 0) {
                    switch (values[0]) {
                        case 0:
                            sendSettingC(3, 1);
                            break;
                        case 1:
                            sendSettingC(3, 2);
                            break;
                    }
                }
                break;

            case 13:

                // Fixed write that reads no arguments; -29 has the same low byte (0xE3) as the 227
                // used in other writes.
                ToolkitDev.writeMcu(-29, 2, 27, 1, 1);
                break;

            case 15:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingE(7, values[0]);
                }
                break;

            case 16:

                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingE(8, values[0]);
                }
                break;

            // values[0] is the mode and values[1] the state. On a special car type, mode 1 becomes
            // 12 while slot 21 reads 0, matching key code 33 in onSwitchCommand.
            case 17:

                if (values[0] == 1 && this.isSpecialCarType()) {
                    if (CanBusState.slotValues[21] == 0) {
                        values[0] = 12;
                    }
                }
                if (values.length > 1) {
                    if (values[1] == 1) {
                        // The trailing 0 is the checksum placeholder that sendFrameWithChecksum
                        // fills; the same mode and state then also go to the MCU. A state other
                        // than 0 or 1 sends nothing at all.
                        byte[] frame = {0x5A, (byte) 165, 0x02, 0x3D, (byte) values[0], 0x01, 0x00};
                        sendFrameWithChecksum(frame);
                    } else if (values[1] == 0) {
                        byte[] frame = {0x5A, (byte) 165, 0x02, 0x3D, (byte) values[0], 0x00, 0x00};
                        sendFrameWithChecksum(frame);
                    }

                    if (values[1] == 1) {
                        ToolkitDev.writeMcu(227, 2, 61, values[0], 1);
                    } else if (values[1] == 0) {
                        ToolkitDev.writeMcu(227, 2, 61, values[0], 0);
                    }
                }
                break;
        }
    }

    /**
     * Replays current values to a callback. Ids 0..122 get their CanBusState slot, except 109,
     * which gets all 15 parameterCache entries in index order, with unfilled ones passed as null.
     * Other ids get nothing.
     */
    @Override
    public void register(IModuleCallback callback, int id, int extra) {
        if (id >= 0 && id < 123) {
            if (id != 109) {
                ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
            } else {
                for (int index = 0; index < 15; index++) {
                    ModuleCallbackList.update(callback, id, parameterCache[index]);
                }
            }
        }
    }

    /**
     * Answers no query and returns null in every case.
     */
    @Override
    public ModuleObject get(int cmd, int[] values, float[] fValues, String[] strings) {
        return null;
    }


    /**
     * The sendSetting methods differ only in sub-command byte: A 0x6C, B 0x6B, C 0x6A, D 0x6D, E
     * -83 (0xAD). sub and value are cast to byte, so 300 is sent as 44.
     */
    public final void sendSettingA(int sub, int value) {
        ToolkitDev.writeMcu(-29, 0x02, 0x6C, (byte) sub, (byte) value);
    }

    public final void sendSettingB(int sub, int value) {
        ToolkitDev.writeMcu(-29, 0x02, 0x6B, (byte) sub, (byte) value);
    }

    public final void sendSettingC(int sub, int value) {
        ToolkitDev.writeMcu(-29, 0x02, 0x6A, (byte) sub, (byte) value);
    }

    public final void sendSettingD(int sub, int value) {
        ToolkitDev.writeMcu(-29, 0x02, 0x6D, (byte) sub, (byte) value);
    }

    public final void sendSettingE(int sub, int value) {
        ToolkitDev.writeMcu(-29, 0x02, -83, (byte) sub, (byte) value);
    }

    /**
     * Run counter for pollTask's skip; reset to 0 on each skipped run, so with maxCount 200 it
     * cycles through 1 and 2.
     */
    public int tickCount = 0;
    /**
     * A value of 100 or less turns the skip off; 200 gives a divisor of 2 and 350 gives 3.
     */
    public int maxCount = 200;

    /**
     * Recomputes all targets from current DataSound values; each setter returns early if the bus
     * is off or its section is disabled.
     */
    public final void refreshState() {
        setTempValue(DataSound.sVolSrc);
        setFanLevel(null);
        setRearLevel(null);
        }

        /**
         * False from a press until the release is sent 100 ms later.
         */
        public boolean canSend = true;

        // Sends a press and, 100 ms later, the release; further calls are ignored until then.
        public final void sendWithCooldown(int mode) {


            // A second mode within the 100 ms window is dropped, not queued; pressing 0x02 and
            // then quickly 0x04 sends only 0x02.
            if (canSend) {canSend = false;
                sendFrameWithChecksum(new byte[]{});
                ToolkitDev.writeMcu(227, 2, 61, mode, 1);
                // The release runs on HandlerRemove and re-enables sending; until then, requests
                // from modeTask and onSwitchCommand are dropped.
                HandlerRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFrameWithChecksum(new byte[]{});
                        ToolkitDev.writeMcu(227, 2, 61, mode, 0);
                        canSend = true;}}, 100L);
            }
    }


    /**
     * Command 0x68: bits 1 and 0 of byte 3 become parameters 115 and 116.
     */
    private void cmdWorkSettingInfo5(byte[] buf, int offset, int length) {

        byte value = buf[offset + 3];
        CanbusFactory.sendParam(115, new int[]{value >> 1 & 1});
        CanbusFactory.sendParam(116, value & 1);
    }

    /**
     * Command 0x67: bits 5-6 of byte 3 go to 117 and bits 3-4 to 102, and the low three bits minus
     * 1, limited to 0..4, go to 104. Example: 0x2B gives 117=1, 102=1 and low bits 3, so 104=2;
     * low bits 0 give 0 and 7 gives 4.
     */
    private void cmdWorkSettingInfo4(byte[] buf, int offset, int length) {

        byte value = buf[offset + 3];
        int lockLevel = (value & 0x07) - 1;
        int clamped = 4;
        if (lockLevel < 0) {
            clamped = 0;
        } else if (lockLevel <= 4) {
            clamped = lockLevel;
        }
        CanbusFactory.sendParam(117, value >> 5 & 0x03);
        CanbusFactory.sendParam(102, value >> 3 & 0x03);
        CanbusFactory.sendParam(104, clamped);
    }

    /**
     * Command 0x66: bits 4, 3, 2, 1 and 0 of byte 3 go to 106, 108, 107, 103 and 105, each as 0 or
     * 1.
     */
    private void cmdWorkSettingInfo3(byte[] buf, int offset, int length) {

        byte value = buf[offset + 3];
        CanbusFactory.sendParam(106, new int[]{value >> 4 & 1});
        CanbusFactory.sendParam(108, value >> 3 & 1);
        CanbusFactory.sendParam(107, (value >> 2 & 1) != 0 ? 1 : 0);
        CanbusFactory.sendParam(103, value >> 1 & 1);
        CanbusFactory.sendParam(105, value & 1);
    }

    private void cmdWorkSettingInfo2(byte[] buf, int offset, int length) {

        byte value = buf[offset + 3];
        // Bit 7 is sent unshifted, so the value is 0 or 128 rather than 0 or 1.
        CanbusFactory.sendParam(111, value & 0x80);

        // Bits 4-6 minus 1 are limited to 0..4, and the next two fields take bits 2-3 and 0-1
        // minus 1, limited to 0..1. Example: 0x35 gives 2, 0 and 0.
        int level = ((value & 0x70) >> 4) - 1;
        int clamped = 4;
        if (level < 0) {
            clamped = 0;
        } else if (level <= 4) {
            clamped = level;
        }
        CanbusFactory.sendParam(112, clamped);

        int mode = ((value & 0x0C) >> 2) - 1;
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        CanbusFactory.sendParam(113, mode);

        int state = (value & 0x03) - 1;
        if (state < 0) {
            state = 0;
        } else if (state > 1) {
            state = 1;
        }
        CanbusFactory.sendParam(114, state);
    }

    /**
     * Command 0x32: bytes 4-5 and 6-7 are big-endian 16-bit values. Masking after the shift
     * removes the high byte's sign extension, so 0x01 0x2C gives 300 and 0xFF 0xFF gives 65535.
     * The first value goes to both 122 and 1032.
     */
    private void cmdExtendedValues(byte[] buf, int offset, int length) {

        int first = buf[offset + 4] << 8 & 0xFF00 | buf[offset + 5] & 0xFF;
        CanbusFactory.sendParam(122, new int[]{first});
        CanbusFactory.sendParam(1032, first);
        CanbusFactory.sendParam(121, new int[]{buf[offset + 7] & 0xFF | buf[offset + 6] << 8 & 0xFF00});
    }

    // Temperature bytes 254 and 255 are reported as -2 and -3.
    private void cmdAirConditionData(byte[] buf, int offset, int length) {

        // Command 0x31: bytes 2 to 4 carry one-bit flags, byte 6 a mode nibble, byte 7 a level,
        // bytes 8 and 9 two temperature bytes, byte 10 a two-bit pair and bytes 11 to 13 further
        // values.
        byte flags0 = buf[offset + 2];
        byte flags1 = buf[offset + 3];
        byte flags2 = buf[offset + 4];
        byte blowMode = buf[offset + 6];
        byte fanLevel = buf[offset + 7];
        byte pairState = buf[offset + 10];
        byte levelByte = buf[offset + 11];
        byte tempByte = buf[offset + 12];
        byte scaleByte = buf[offset + 13];

        CanbusFactory.sendParam(10, flags0 >> 6 & 1);
        CanbusFactory.sendParam(42, flags0 >> 4 & 1);
        CanbusFactory.sendParam(13, flags0 >> 3 & 1);
        CanbusFactory.sendParam(12, flags1 >> 4 & 1);
        CanbusFactory.sendParam(11, flags1 >> 6 & 1);
        CanbusFactory.sendParam(14, flags1 >> 2 & 1);
        CanbusFactory.sendParam(16, flags2 >> 5 & 1);
        CanbusFactory.sendParam(65, flags2 >> 4 & 1);
        CanbusFactory.sendParam(72, flags2 >> 3 & 1);
        CanbusFactory.sendParam(38, flags2 >> 2 & 1);

        int firstFlag;
        int secondFlag;
        int thirdFlag;
        // The low nibble of byte 6 selects which of parameters 20, 19 and 18 are set. Only 3, 5,
        // 6, 12, 13 and 14 set any; 5, for example, sets 20 and 19. The raw nibble also goes out
        // as 77.
        switch (blowMode & 0x0F) {
            case 3:
                firstFlag = 1;
                secondFlag = 0;
                thirdFlag = 0;
                break;
            case 5:
                firstFlag = 1;
                secondFlag = 1;
                thirdFlag = 0;
                break;
            case 6:
                firstFlag = 0;
                secondFlag = 1;
                thirdFlag = 0;
                break;
            case 12:
                firstFlag = 1;
                secondFlag = 0;
                thirdFlag = 1;
                break;
            case 13:
                firstFlag = 0;
                secondFlag = 1;
                thirdFlag = 1;
                break;
            case 14:
                firstFlag = 1;
                secondFlag = 1;
                thirdFlag = 1;
                break;
            default:
                firstFlag = 0;
                secondFlag = 0;
                thirdFlag = 0;
                break;
        }
        CanbusFactory.sendParam(20, firstFlag);
        CanbusFactory.sendParam(19, secondFlag);
        CanbusFactory.sendParam(18, thirdFlag);
        CanbusFactory.sendParam(77, blowMode & 0x0F);
        CanbusFactory.sendParam(21, fanLevel & 0xFF);

        byte leftTemp = buf[offset + 8];
        byte rightTemp = buf[offset + 9];
        // A persistent system property swaps the two temperature bytes before they become
        // parameters 27 and 28.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = buf[offset + 9];
            rightTemp = buf[offset + 8];
        }

        // Apart from 254 and 255, the byte is sent as is; 0x20 goes out as 32.
        int left = leftTemp & 0xFF;
        if (left == 254) {
            CanbusFactory.sendParam(27, -2);
        } else if (left == 255) {
            CanbusFactory.sendParam(27, -3);
        } else {
            CanbusFactory.sendParam(27, left);
        }

        int right = rightTemp & 0xFF;
        if (right == 254) {
            CanbusFactory.sendParam(28, -2);
        } else if (right == 255) {
            CanbusFactory.sendParam(28, -3);
        } else {
            CanbusFactory.sendParam(28, right);
        }

        // Values 1 to 3 split into two bits, high bit to 46 and low bit to 47, so 2 sends 1 and 0;
        // any other value sends 0 and 0.
        int pair = pairState & 0xFF;
        int firstPair;
        int secondPair;
        if (pair == 1) {
            firstPair = 0;
            secondPair = 1;
        } else if (pair == 2) {
            firstPair = 1;
            secondPair = 0;
        } else if (pair == 3) {
            firstPair = 1;
            secondPair = 1;
        } else {
            firstPair = 0;
            secondPair = 0;
        }
        CanbusFactory.sendParam(46, firstPair);
        CanbusFactory.sendParam(47, secondPair);
        CanbusFactory.sendParam(44, levelByte & 0xFF);

        int temp = tempByte & 0xFF;
        if (temp == 254) {
            CanbusFactory.sendParam(40, -2);
        } else if (temp == 255) {
            CanbusFactory.sendParam(40, -3);
        } else {
            CanbusFactory.sendParam(40, temp);
        }

        // The raw byte times 5. Both branches add 600, so the result is raw*5 + 600 up to raw 250
        // (1850) and 0 from 251 upward; raw 80 gives 1000.
        int scaled = (scaleByte & 0xFF) * 10 / 2;
        int result = 0;
        if (scaled < 400) {
            result = 1000 - (400 - scaled);
        } else if (scaled >= 400 && scaled <= 1250) {
            result = scaled + 1000 - 400;
        }
        // Raw 0 gives exactly 600 and raw 251 to 255 give 0, so neither reaches
        // HandlerMain.tempOut.
        if (result > 600) {
            HandlerMain.tempOut(result);
        }
    }

    /**
     * Command 0x17: fifteen big-endian words in bytes 2 to 31, each tagged by byte 62 and
     * forwarded as {index, value} under id 109.
     */
    private void cmdWorkSettingInfo0(byte[] buf, int offset, int length) {

        int bound = offset + 62;
        byte b = buf[bound];
        // Byte 62 equal to 1 sets bit 24 on every word and 2 sets bit 25; any other value leaves
        // the words untagged. bound is reused for this tag.
        switch (b) {
            case 0x01:
                bound = 16777216;
                break;
            case 0x02:
                bound = 33554432;
                break;
            default:
                bound = 0;
                break;
        }

        for (int i = 0; i < 15; ++i) {

            // Word i sits at bytes 2+2i and 3+2i, so word 14 uses bytes 30 and 31.
            int index = offset + (i << 1);
            int value = ((buf[index + 2] & 0xFF) << 8)
                    | (buf[index + 3] & 0xFF);
            value |= bound;
            int[] payload = {i, value};

            int prev[] = parameterCache[i];
            // The previous array for the same index is passed along, and the cache takes the new
            // array only when sendCommand returns true.
            if (CanbusFactory.sendCommand(109, payload, prev)) {

                parameterCache[i] = payload;
            }
        }
    }


    /**
     * Command 0x13: five big-endian words from bytes 2 to 11. Byte 12 (1 gives bit 24, 2 gives bit
     * 25) tags the words for 98 and 110; byte 13 equal to 1 sets bit 24 on the words for 99 and
     * 100. The word for 101 is never tagged.
     */
    private void cmdDashData(byte[] buf, int offset, int length) {

        byte firstMode = buf[offset + 12];
        int firstFlag;
        if (firstMode == 1) {
            firstFlag = 16777216;
        } else if (firstMode == 2) {
            firstFlag = 33554432;
        } else {
            firstFlag = 0;
        }
        int secondFlag = buf[offset + 13] == 1 ? 16777216 : 0;

        CanbusFactory.sendParam(98, (buf[offset + 2] & 0xFF) << 8 | buf[offset + 3] & 0xFF | firstFlag);
        CanbusFactory.sendParam(99, (buf[offset + 4] & 0xFF) << 8 | buf[offset + 5] & 0xFF | secondFlag);
        CanbusFactory.sendParam(110, firstFlag | ((buf[offset + 6] & 0xFF) << 8 | buf[offset + 7] & 0xFF));
        CanbusFactory.sendParam(101, (buf[offset + 8] & 0xFF) << 8 | buf[offset + 9] & 0xFF);
        CanbusFactory.sendParam(100, new int[]{buf[offset + 11] & 0xFF | (buf[offset + 10] & 0xFF) << 8 | secondFlag});
    }

    /**
     * Command 0x41: bytes 2 to 9 are eight level bytes passed through mapLevelValue to HandlerMain
     * in the order FL, FML, FMR, FR, RL, RML, RMR, RR; nothing is sent while the bus is disabled.
     */
    private void cmdStateData(byte[] buf, int offset, int length) {
        if (!CanBusState.isEnabled())
            return;
        int value1 = mapLevelValue(buf[offset + 2] & 0xFF);
        HandlerMain.radarFl(value1);

        int value2 = mapLevelValue(buf[offset + 3] & 0xFF);
        HandlerMain.radarFml(value2);

        int value3 = mapLevelValue(buf[offset + 4] & 0xFF);
        HandlerMain.radarFmr(value3);

        int value4 = mapLevelValue(buf[offset + 5] & 0xFF);
        HandlerMain.radarFr(value4);

        int value5 = mapLevelValue(buf[offset + 6] & 0xFF);

        HandlerMain.radarRl(value5);

        int value6 = mapLevelValue(buf[offset + 7] & 0xFF);
        HandlerMain.radarRml(value6);

        int value7 = mapLevelValue(buf[offset + 8] & 0xFF);
        HandlerMain.radarRmr(value7);

        int value8 = mapLevelValue(buf[offset + 9] & 0xFF);
        HandlerMain.radarRr(value8);
    }


    /**
     * Command 0x11: byte 3 goes to 118 and bits 3 to 7 of byte 6 go to parameters 5, 3, 4, 1 and
     * 2. Key and steering handling run only while the bus is enabled.
     */
    private void cmdStationData(byte[] buf, int offset, int length){

        CanbusFactory.sendParam(118, buf[offset + 3] & 0xFF | 0 );
        byte b = buf[offset + 6];

        CanbusFactory.sendParam(5, b >> 3 & 1);
        CanbusFactory.sendParam(3, b >> 4 & 1);
        CanbusFactory.sendParam(4, b >> 5 & 1);
        // A non-zero CanBusState.reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2.
        if (CanBusState.reverseFlag == 0) {

            CanbusFactory.sendParam(1, b >> 6 & 1);
            CanbusFactory.sendParam(2, b >> 7 & 1);
        } else {

            CanbusFactory.sendParam(2, b >> 6 & 1);
            CanbusFactory.sendParam(1, b >> 7 & 1);
        }
        if (CanBusState.isEnabled()) {
            final byte value = buf[offset + 4];
            final byte value1 = buf[offset + 5];
            currentKey = (value) & 255;
            int i = 0;
            // Linear search of column 0; i ends equal to keyTable.length when the code is not
            // listed.
            while (i < keyTable.length && currentKey != keyTable[i][0]) {
                i++;
            }
            // Key code 0 never selects a row, so a frame with byte 4 at 0 keeps the earlier
            // selection.
            if (currentKey != 0 && i < keyTable.length)
            selectedIndex = i;

            // If byte 5 is non-zero, the found row's key is sent with 0; if it is zero, the
            // remembered row's key is sent with 1 and the selection is cleared. Example: code at
            // row 2 with byte 5 = 1 sends keyTable[2][1] with 0, and a later frame with bytes 4
            // and 5 both 0 sends keyTable[2][1] with 1.
            if ((value1 & 0xFF) != 0) {

                if (i < keyTable.length) {
                    CanbusKeys.sendKey(keyTable[i][1], 0);
                }}
            else {

                if (selectedIndex < keyTable.length && selectedIndex != 255) {
                    CanbusKeys.sendKey(keyTable[selectedIndex][1], 1);
                }
                selectedIndex = 255;
            }
            // Byte 9 is passed before byte 8, together with true and 540.
            CanbusFactory.sendSteerAngleSigned16(buf[offset + 9], buf[offset + 8], true, 540);
        }
    }

    /**
     * Command 0xF0: the length-2 bytes after the command byte become the display name, decoded
     * with the platform's default charset.
     */
    private void cmdReg(byte[] buf, int offset, int length) {
        CanbusFactory.setDisplayName(new String(buf, offset + 2, length - 2));
    }

    // The last byte becomes the sum of all bytes before it.
    public static void sendFrameWithChecksum(byte[] buf) {
        // Frames of three bytes or fewer are not sent. The loop includes the last byte, so callers
        // must leave it 0. Example: 5A A5 02 24 11 01 00 sums to 0x137, which wraps to 0x37.
        // Unlike the receive check, this sum includes the header and subtracts nothing.
        if (buf == null || buf.length <= 2) return;
        int index = buf.length - 1;
        byte checksum = buf[0];
        for (int i = 1; i <= index; ++i) {
            checksum += buf[i];
        }
        buf[index] = (byte) (checksum & 0xFF);
        ToolkitDev.writeCanbusDirect(buf);
    }

    /**
     * True for lockState 3, 4, 6, 9 or 10; it changes the mode for key 33 and command 17 and the
     * query sent by sendQueryStatus.
     */
    public final boolean isSpecialCarType() {
        final int lockState = CanBusState.lockState;
        return lockState == 3
                || lockState == 4
                || lockState == 6
                || lockState == 10
                || lockState == 9;
    }

    // Steps of at most 5 towards the target; downward steps are sent as unsigned bytes (256 - step).
    public final synchronized void sendVolumeLevel() {

            if (settings.leftEnabled == 0) return;

            // Examples: current 10 and target 20 give 5, and target 12 gives 2; current 20 and
            // target 10 give 251, and current 12 gives 254. Equal values give 0, which is still
            // scheduled.
            int d = 0;
            if (currentValue <= targetValue) {
                d = (targetValue - currentValue);
                if (d >= 5) {
                    d = 5;   }
            } else if (currentValue > targetValue) {
                int down = (currentValue - targetValue);
                if (down >= 5) {
                    d = 251;
                } else {
                    d = 255 - down + 1;      }}
        scheduleCommand(0X01, d);
        }


    /**
     * The front target goes to command 3 and the rear target to command 2; both need the right
     * section.
     */
    public final synchronized void sendFrontHeatLevel() {

            if (settings.rightEnabled == 0) return;

            scheduleCommand(0X03, frontHeatLevel);
        }

    public final synchronized void sendRearHeatLevel() {

            if (settings.rightEnabled == 0) return;
            scheduleCommand(0X02, rearHeatLevel);
        }

    /**
     * Seat targets A, B and C go to commands 4, 5 and 6 and need the centre section.
     */
    public final synchronized void sendSeatTargetA() {

            if (settings.centerEnabled == 0) return;
            scheduleCommand(0X04, seatTargetA);
        }

    public final synchronized void sendSeatTargetB() {

            if (settings.centerEnabled == 0) return;
            scheduleCommand(0X05, seatTargetB);
        }

    public final synchronized void sendSeatTargetC() {
            if (settings.centerEnabled == 0) return;
            scheduleCommand(0X06, seatTargetC);
        }

        /**
         * Special car types send query 0x11, lockState 5, 7 or 8 sends 0x12, and other states send
         * nothing.
         */
        public final void sendQueryStatus () {
        
        if (isSpecialCarType()) {
            sendCommandFrame(0x11, 1);
        } else {
        final int lockState = CanBusState.lockState;
            if(lockState == 5 || lockState == 7 || lockState == 8){

                sendCommandFrame(0x12, 1);
            }

        }
    }

    /**
     * The same cmd and value go out both as the checksummed bus frame 5A A5 02 24 cmd value and as
     * an MCU write.
     */
    public final void sendCommandFrame(int cmd, int value)
    {
        byte[] frame = {0x5A, (byte) 0xA5, 0x02, 0x24,(byte) cmd,(byte) value, 0};
        sendFrameWithChecksum(frame);
        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, cmd, (byte) value, 0);
    }

    /**
     * Maps DataMain.sMcuAirKeyfunction 0 to 9 to a mode and presses it through sendWithCooldown; 6
     * sends 0x15. Other values send nothing, and a press during the cooldown is dropped.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {

            switch (DataMain.sMcuAirKeyfunction) {
                case 0:
                    sendModeOf(CanbusModule3.this, 0x0C);
                    break;
                case 1:
                    sendModeOf(CanbusModule3.this, 0x0B);
                    break;
                case 2:
                    sendModeOf(CanbusModule3.this, 0x0E);
                    break;
                case 3:
                    sendModeOf(CanbusModule3.this, 0x0D);
                    break;
                case 4:
                    sendModeOf(CanbusModule3.this, 0x04);
                    break;
                case 5:
                    sendModeOf(CanbusModule3.this, 0x05);
                    break;
                case 6:
                    sendModeOf(CanbusModule3.this, 0x15);
                    break;
                case 7:
                    sendModeOf(CanbusModule3.this, 0x07);
                    break;
                case 8:
                    sendModeOf(CanbusModule3.this, 0x02);
                    break;
                case 9:
                    sendModeOf(CanbusModule3.this, 0x01);
                    break;


            }
        }

    };

    /**
     * Static bridges that let the anonymous tasks call instance methods.
     */
    public static void sendModeOf(CanbusModule3 canbusModule, int value) {
        canbusModule.sendWithCooldown(value);
    }

    public static void sendQueryStatusOf(CanbusModule3 canbusModule) {
        canbusModule.sendQueryStatus();
    }

    /**
     * Posted once by onInit, five seconds after start.
     */
    public final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            sendQueryStatusOf(CanbusModule3.this);}
    };

    /**
     * Queued through CanbusFactory only on portrait-screen platforms; it writes a fixed MCU
     * command and reads no state.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {ToolkitDev.writeMcu(0xE3, 0x02, 0x0A, 1, 50);
        }
    };

    /**
     * Registered with CanbusKeys by onInit for lockState 1, 2, 4 or 8 while the bus is enabled.
     * Each run recomputes the volume target and then schedules a command for each section whose
     * reading differs from its target. DelayedCommand coalescing holds each command id to one
     * write per 100 ms window, however often this runs.
     */
    public Runnable pollTask = new Runnable() {
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Every (maxCount / 100)-th run is skipped.
            if (getMaxCount(CanbusModule3.this) > 100) {
                // With maxCount 200, t is 2: one run counts 1 and continues, the next counts 2,
                // resets and returns.
                incrementTickCount(CanbusModule3.this);
                int t = getMaxCount(CanbusModule3.this) / 100;
                if (getTickCount(CanbusModule3.this) == t) {
                    setTickCount(CanbusModule3.this, 0);
                    return;
                }
            }

            final int sourceIndex = DataMain.sAccOn;
            final int driverTarget = DataMain.sMcuOn;
            final int loopIndex = DataSound.sMuteSrc;
            // The live volume index is used only when sAccOn and sMcuOn are non-zero and sMuteSrc
            // is not 1; otherwise the target is entry 0 of valueTable.
            if (sourceIndex != 0 && driverTarget != 0 && loopIndex != 1) {

                setTargetValue(getValueTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            } else {

                setTargetValue(getValueTable()[0]);
            }

            // The send carries only a bounded step; sendVolumeLevel computes it from the gap.
            if (settings.leftEnabled == 1 && CanbusModule3.getCurrentValue() != getTargetValue()) {
                triggerVolumeSend(CanbusModule3.this);
            }

            if (settings.centerEnabled == 1) {
                if (getSeatLevelA() != getSeatTargetA()) {
                    sendSeatTargetAOf(CanbusModule3.this);
                }
                if (getSeatLevelB() != getSeatTargetB()) {
                    sendSeatTargetBOf(CanbusModule3.this);
                }
                if (getSeatLevelC() != getSeatTargetC()) {
                    sendSeatTargetCOf(CanbusModule3.this);
                }
            }

            if (settings.rightEnabled == 1) {
                // Front heat is compared with tempIndexLeft and rear heat with tempIndexRight.
                if (tempIndexLeft != getFrontHeatLevel()) {
                    sendFrontHeatOf(CanbusModule3.this);
                }
                if (getTempIndexRight() != getRearHeatLevel()) {
                    sendRearHeatOf(CanbusModule3.this);
                }
            }
        }
    };


    /**
     * The static accessors below read or write the shared static fields, or a given instance's
     * counters, for the anonymous tasks; incrementTickCount returns the count from before the
     * increment.
     */
    public static void triggerVolumeSend(CanbusModule3 canbusModule) {
        canbusModule.sendVolumeLevel();
    }

    public static int getCurrentValue() {
        return currentValue;
    }

    public static int getTargetValue() {
        return targetValue;
    }

    public static int setTargetValue(int v) {
        return targetValue = v;
    }

    public static int[] getValueTable() {
        return valueTable;
    }

    public static int getSeatLevelA() {
        return seatLevelA;
    }


    public static int getSeatTargetA() {
        return seatTargetA;
    }

    public static void sendSeatTargetAOf(CanbusModule3 canbusModule) {
        canbusModule.sendSeatTargetA();
    }

    public static int getSeatTargetB() {
        return seatTargetB;
    }

    public static int getSeatLevelB() {
        return seatLevelB;
    }

    public static void sendSeatTargetBOf(CanbusModule3 canbusModule) {
        canbusModule.sendSeatTargetB();
    }

    public static int getSeatLevelC() {
        return seatLevelC;
    }

    public static int getSeatTargetC() {
        return seatTargetC;
    }

    public static void sendSeatTargetCOf(CanbusModule3 canbusModule) {
        canbusModule.sendSeatTargetC();
    }

    public static int getFrontHeatLevel() {
        return frontHeatLevel;
    }

    public static void sendFrontHeatOf(CanbusModule3 canbusModule) {
        canbusModule.sendFrontHeatLevel();
    }

    public static int getMaxCount(CanbusModule3 canbusModule) {
        return canbusModule.maxCount;
    }

    public static int getTempIndexRight() {
        return tempIndexRight;
    }

    public static int getRearHeatLevel() {
        return rearHeatLevel;
    }

    public static void sendRearHeatOf(CanbusModule3 canbusModule) {
        canbusModule.sendRearHeatLevel();
    }

    public static int getTickCount(CanbusModule3 canbusModule) {
        return canbusModule.tickCount;
    }

    public static int setTickCount(CanbusModule3 canbusModule, int i) {
        return canbusModule.tickCount = i;
    }

    public static int incrementTickCount(CanbusModule3 canbusModule) {
        return canbusModule.tickCount++;
    }




}
