/*
 * Reassembles framed messages from raw bus chunks, checks each frame's checksum and dispatches the
 * payload by its command byte to handlers for keys, a knob, steering-wheel keys, eight radar
 * levels, numbered parameters, two 16-bit values and a display name. Outbound, it writes MCU
 * packets for the clock, a source line with frequency or track and time, the volume, an ID3 title
 * label and on/off status pulses. Panel values go through the shared SENDERS map, where each key's
 * DelayedSender coalesces rapid updates. The receive state (rxBuffer, rxLength, rxPos, frameEnd)
 * persists between onReceive calls, so a frame split across chunks is finished by a later call.
 * onInit puts tasks on CanbusFactory queues and event notifiers, and onRelease takes the same ones
 * off.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.tv.DataTv;
import module.dvd.DataDvd;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.IReceiver;
import util.Print;
import util.ConcurrentSparseArray;
import util.HandlerUI;
import util.ToolkitMath;
import util.NotifyEvent;
import app.ObjApp;
import module.sound.DataSound;

import java.util.Calendar;
import java.util.TimeZone;

import util.log.LogType;

/**
 * Bus module that acts as both an IReceiver for incoming bytes and a BaseModule answering
 * commands, switch requests and callback registrations.
 */
public class CanBusManager extends BaseModule implements IReceiver {

    /**
     * currentStep is the value setStep last sent to panel key 1, and targetStep is where that ramp
     * is heading; both are static, so every instance shares one ramp.
     */
    public static int currentStep;
    public static int targetStep;
    public static int leftLevel;
    public static int rightLevel;
    public static int rearLevel;
    public static int airLevel;
    public static int blowerLevel;
    public static int modeState;
    /**
     * Lookup table of 37 entries (indexes 0 to 36); setTempValue clamps its argument into that
     * range first, so tempValue 3 gives 5 and tempValue 100 clamps to 36 and gives 40.
     */
    public static final int[] STEP_VALUES = {0, 2, 3, 5, 6, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
    /**
     * Identity table of 11 entries; setFanLevel clamps each level to 0..10 before indexing it.
     */
    public static final int[] FAN_LEVELS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Sixteen entries (indexes 0 to 15) that setRearLevel indexes with clamped fade and balance
     * values, for example index 4 gives 2 and index 15 gives 10.
     */
    public static final int[] REAR_LEVELS = {0, 1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 9, 9, 10};
    /**
     * Per-panel-key delayed senders; sendToPanel ignores a key that has no entry here.
     */
    public static final ConcurrentSparseArray<DelayedSender> SENDERS = new ConcurrentSparseArray<>();
    public static final NotifyEvent REGISTRY = new NotifyEvent();
    /**
     * Set from bit 7 of the first data byte of a 114 frame: 1 when that bit is on, else 0.
     */
    public int pressedFlag;
    /**
     * Index into keyMap of the steering key whose press was last sent, so the release goes out for
     * the same mapping; 255 means no key is held.
     */
    public int lastKeyIndex = 255;
    /**
     * Same bookkeeping as lastKeyIndex, for a knob code received directly in a 116 frame.
     */
    public int lastKnobIndex = 255;
    /**
     * Same bookkeeping for the knob codes 1 and 2 that are derived from a change of the knob
     * position.
     */
    public int lastKnobStepIndex = 255;
    public int keyCode;
    /**
     * Last knob position byte seen; each new 116 frame is compared against it to choose a turn
     * direction.
     */
    public int knobPosition;
    /**
     * Set to 4 by sendVolumeText and counted down by sourceDisplayTask, which leaves the volume
     * text showing for four runs.
     */
    public int holdCounter = 0;
    public int knobCode = 0;
    // Pairs of {code received from the bus, key code forwarded to the system}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 13}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{11, 2}, new int[]{13, 3}, new int[]{14, 4}, new int[]{15, 16}, new int[]{16, 6}, new int[]{129, 34}, new int[]{130, 35}, new int[]{131, 32}, new int[]{132, 33}, new int[]{133, 3}, new int[]{134, 4}, new int[]{135, 32}, new int[]{136, 33}, new int[]{137, 6}, new int[]{138, 9}, new int[]{141, 1}, new int[]{139, 9}, new int[]{141, 9}};
    // Receive buffer for frames starting with 0x5A 0xA5
    public final byte[] rxBuffer = new byte[1024];
    /**
     * rxLength counts the valid bytes in rxBuffer, and rxPos is where the frame scan resumes.
     */
    public int rxLength = 0;
    public int rxPos = 0;
    /**
     * Non-zero only while a frame header has been seen but its checksum byte has not arrived; it
     * then holds the checksum index measured from the frame start, which sits at index 0 after
     * compaction.
     */
    public int frameEnd = 0;
    /**
     * Counts repeat ticks for a held steering key; while it is non-zero, further press frames for
     * a held key send nothing.
     */
    public byte repeatCount = 0;
    /**
     * Each run counts one tick; after the sixth tick it stops itself and resets the count to 0, so
     * the next press frame for a still-held key is sent again. BusSender sets how often the task
     * runs.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (++repeatCount > 5) {
                BusSender.stopRepeat(repeatTask);
                repeatCount = 0;
            }
        }
    };
    /**
     * Refreshes the source line on the panel only once holdCounter has reached zero, so a recent
     * volume display is not overwritten. It runs from queue J and on every radio band or frequency
     * change.
     */
    public Runnable sourceDisplayTask = new Runnable() {
        @Override
        public void run() {
            if (holdCounter > 0) {
                holdCounter--;
            }
            if (holdCounter == 0) {
                CanBusManager.sendTimeDisplay();
            }
        }
    };
    /**
     * Wraps sendVolumeText, which also arms holdCounter.
     */
    public Runnable volumeDisplayTask = new Runnable() {
        @Override
        public void run() {
            sendVolumeText();
        }
    };
    /**
     * Fired on each ID3 title change; sends at most the first seven characters of the title as
     * label type 211.
     */
    public Runnable titleTask = new Runnable() {
        @Override
        public void run() {
            sendTextLabel(211, DataMain.sId3Title);
        }
    };
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, 10, 1, 50);
        }
    };
    /**
     * Writes the date and time to the MCU only when the whole-minute count or the 12/24-hour
     * setting has changed since the last write; onInit resets both memories to -1 so the first run
     * always writes.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Dividing the epoch milliseconds by 60000 gives whole minutes, so runs within the
            // same minute compare equal and skip the write.
            long millis = time.toMillis(false) / 60000;
            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (lastMinute != millis || last24Hour != is24Hour) {
                lastMinute = millis;
                last24Hour = is24Hour;
                byte year = (byte) (time.year - 2000);
                // Time.month is zero-based, so one is added to send 1 to 12.
                byte month = (byte) (time.month + 1);
                byte monthDay = (byte) time.monthDay;
                byte hour = (byte) time.hour;
                byte minute = (byte) time.minute;
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // Calendar field 9 is Calendar.AM_PM, where 0 means AM; 1 is sent for PM.
                byte amPm = (byte) (calendar.get(9) == 0 ? 0 : 1);
                ToolkitDev.writeMcu(227, 10, -53, year, month, monthDay, hour, minute, is24Hour, amPm, 0, 0, 0);
            }
        }
    };
    /**
     * Minute count and 24-hour flag of the last clock write; -1 never matches a real value and
     * forces the next write.
     */
    public long lastMinute = -1L;
    public int last24Hour = -1;
    /**
     * False while setStep is still ramping; stepTask starts a new ramp only when this is true.
     */
    public boolean ready = true;
    /**
     * Once no ramp is running, it restarts the ramp toward targetStep and removes itself from
     * queue I, so it acts at most once per queueing.
     */
    public Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            if (ready) {
                setStep(targetStep);
                CanbusFactory.removeFromQueueI(stepTask);
            }
        }
    };
    /**
     * Sends 0 through setTempValue when any of the ACC, MCU or mode flags is 0, and calls
     * refreshAll only when all three are exactly 1; any other combination does nothing.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || modeState == 0) {
                setTempValue(0);
            } else if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1 && modeState == 1) {
                refreshAll();
            }
        }
    };
    /**
     * Feeds the source volume into the step ramp, or 0 when the source is muted; nothing happens
     * unless both the ACC and MCU flags are 1.
     */
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
                if (DataSound.sMuteSrc == 1) {
                    setTempValue(0);
                } else {
                    setTempValue(DataSound.sVolSrc);
                }
            }
        }
    };

    /**
     * Resets the clock memory first so the first clockTask run writes, then registers the tasks
     * that onRelease later removes.
     */
    @Override
    public void onInit() {
        lastMinute = -1L;
        last24Hour = -1;
        EventMain.NE_ID3_TITLE.addNotify(titleTask, 1);
        CanbusFactory.addToQueueJ(clockTask);
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CanbusFactory.addToQueueI(initTask);
        }
        CanbusFactory.addToQueueJ(sourceDisplayTask);
        EventRadio.NE_RADIO_BAND.addNotify(sourceDisplayTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(sourceDisplayTask, 1);
        this.settings.listener = null;
        this.settings.status = 0;
        this.settings.extraStatus = 0;
        this.settings.active = 1;
        // Lists exactly the ids that onSwitchCommand acts on: 33 to 39, 41 and 42.
        this.settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Lock states 1 and 2 both mark the settings as locked; any other state clears the mark.
        if (CanBusState.lockState == 1 || CanBusState.lockState == 2) {
            this.settings.locked = 1;
        } else {
            this.settings.locked = 0;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ID3_TITLE.removeNotify(titleTask);
        CanbusFactory.removeFromQueueJ(clockTask);
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CanbusFactory.removeFromQueueI(initTask);
        }
        CanbusFactory.removeFromQueueJ(sourceDisplayTask);
        EventRadio.NE_RADIO_BAND.removeNotify(sourceDisplayTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(sourceDisplayTask);
    }

    /**
     * A frame is 0x5A 0xA5, a length byte L, a command byte, L data bytes and a checksum equal to
     * the sum of the length byte through the last data byte, minus 1, truncated to a byte. For
     * example, 5A A5 02 E0 23 05 09 passes: 02+E0+23+05 = 10A, minus 1 and truncated gives 09. It
     * is then dispatched as command E0 with key 0x23.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data != null && data.length > 0) {
            // If the new chunk would overflow the 1024-byte buffer, everything held is dropped,
            // including a partial frame, and assembly starts over from this chunk.
            if (this.rxLength + data.length > 1024) {
                this.rxLength = 0;
                this.rxPos = 0;
                this.frameEnd = 0;
            }
            System.arraycopy(data, 0, rxBuffer, this.rxLength, data.length);
            this.rxLength += data.length;
            // A frame left incomplete by the previous chunk sits at the start of the buffer
            if (frameEnd != 0) {
                // The pending frame can be finished only when its checksum byte, at index
                // frameEnd, has arrived; otherwise the method waits for more bytes without
                // scanning.
                if (frameEnd < rxLength) {
                    byte checkSum = rxBuffer[2];
                    for (int i = 3; i < frameEnd; i++) {
                        checkSum += rxBuffer[i];
                    }
                    checkSum = (byte) (--checkSum & 0xFF);
                    if (checkSum == rxBuffer[frameEnd]) {
                        parseFrame(rxBuffer, 2, rxBuffer[2] & 0xFF);
                        rxPos = frameEnd + 1;
                    } else {
                        // On a checksum mismatch the scan restarts just past the two header bytes
                        // at index 0, so the false header is not matched again.
                        rxPos = 2;
                    }
                    frameEnd = 0;

                } else {
                    return;
                }
            }
            // The scan stops three bytes short of the end, leaving room to read a header pair and
            // its length byte; any unscanned tail is kept for the next chunk.
            int max = rxLength - 3;
            while (rxPos < max) {
                if (rxBuffer[rxPos] == 90 && rxBuffer[rxPos + 1] == -91) {
                    if (frameEnd <= 512) {
                        // Checksum index of this frame: header at rxPos and rxPos+1, length at
                        // rxPos+2, command at rxPos+3, data up to rxPos+L+3, checksum at
                        // rxPos+L+4.
                        frameEnd = rxPos + (rxBuffer[rxPos + 2] & 0xFF) + 4;
                        // The checksum byte is not here yet, so the frame length is stored
                        // relative to its start and the scan stops; the compaction below moves the
                        // frame to index 0.
                        if (frameEnd >= rxLength) {
                            frameEnd = frameEnd - rxPos;
                            break;
                        }
                        byte checkSum = rxBuffer[rxPos + 2];
                        for (int i = rxPos + 3; i < frameEnd; i++) {
                            checkSum += rxBuffer[i];
                        }
                        checkSum = (byte) (--checkSum & 0xFF);
                        if (checkSum == rxBuffer[frameEnd]) {
                            parseFrame(rxBuffer, rxPos + 2, rxBuffer[rxPos + 2] & 0xFF);
                            // Together with the increment below, the scan continues at the byte
                            // after the checksum on success, or two bytes on after a failed
                            // header.
                            rxPos = frameEnd;
                        } else {
                            rxPos = rxPos + 1;
                        }
                        frameEnd = 0;
                    } else {
                        frameEnd = 0;
                    }
                }
                rxPos++;
            }
            // Compacts the consumed bytes away so the next call starts at index 0, which the
            // pending-frame branch above relies on.
            if (rxPos != 0) {
                rxLength = rxLength - rxPos;
                if (rxLength != 0) {
                    System.arraycopy(rxBuffer, rxPos, rxBuffer, 0, rxLength);
                }
                rxPos = 0;
            }
        }
    }

    /**
     * offset points at the frame's length byte, so offset+1 holds the command byte and data starts
     * at offset+2; each case checks its reads against the buffer end, not against the frame
     * length.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        if (buffer == null || offset < 0 || length < 0 || offset + 1 >= buffer.length) {
            return;
        }
        switch (buffer[offset + 1]) {
            // Command 0xE0 carries one button code, which handleKey maps to a radio or main-screen
            // action.
            case -32:
                if (offset + 2 >= buffer.length) {
                    return;
                }
                handleKey(buffer[offset + 2] & 0xFF);
                return;
            // Command 0x74: a non-zero knob code gets bit 7 set and is looked up in keyMap (raw 1
            // becomes 129, sending key 34 as a press). A zero code releases the key pressed
            // before.
            case 116:
                if (offset + 3 >= buffer.length) {
                    return;
                }
                this.knobCode = buffer[offset + 2] & 0xFF;
                if (this.knobCode != 0) {
                    this.knobCode |= 128;
                }
                int knobIndex = 0;
                while (knobIndex < this.keyMap.length) {
                    if (this.knobCode != this.keyMap[knobIndex][0]) {
                        knobIndex++;
                        continue;
                    }
                    if (this.knobCode != 0) {
                        this.lastKnobIndex = knobIndex;
                    }
                    break;
                }
                if (this.knobCode != 0) {
                    if (knobIndex < this.keyMap.length) {
                        BusSender.sendKey(this.keyMap[knobIndex][1], 0);
                    }
                } else {
                    // Release goes out only when a knob press was recorded; 255 marks that none is
                    // held.
                    if (this.lastKnobIndex < this.keyMap.length && this.lastKnobIndex != 255) {
                        BusSender.sendKey(this.keyMap[this.lastKnobIndex][1], 1);
                    }
                    this.lastKnobIndex = 255;
                }
                // With no direct knob code, the position byte decides: a rise (10 to 12) gives
                // code 1, a fall gives 2, and wrapping from 0 to 255 counts as a fall while 255 to
                // 0 counts as a rise. Codes 1 and 2 map to keys 7 and 8.
                if (this.knobCode == 0) {
                    // Derive the turn direction from the change of the knob position
                    int position = buffer[offset + 3] & 0xFF;
                    if (position != this.knobPosition) {
                        if (this.knobPosition == 0 && (buffer[offset + 3] & 0xFF) == 255) {
                            this.knobCode = 2;
                        } else if (this.knobPosition == 255 && (buffer[offset + 3] & 0xFF) == 0) {
                            this.knobCode = 1;
                        } else if ((buffer[offset + 3] & 0xFF) > this.knobPosition) {
                            this.knobCode = 1;
                        } else {
                            this.knobCode = 2;
                        }
                    }
                    this.knobPosition = buffer[offset + 3] & 0xFF;
                    int stepIndex = 0;
                    while (stepIndex < this.keyMap.length) {
                        if (this.knobCode != this.keyMap[stepIndex][0]) {
                            stepIndex++;
                            continue;
                        }
                        if (this.knobCode != 0) {
                            this.lastKnobStepIndex = stepIndex;
                        }
                        break;
                    }
                    // A changed position sends only a press; a later frame with an unchanged
                    // position leaves the code at 0 and sends the release for the stored index.
                    if (this.knobCode != 0) {
                        if (stepIndex < this.keyMap.length) {
                            BusSender.sendKey(this.keyMap[stepIndex][1], 0);
                        }
                        return;
                    }
                    if (this.lastKnobStepIndex < this.keyMap.length && this.lastKnobStepIndex != 255) {
                        BusSender.sendKey(this.keyMap[this.lastKnobStepIndex][1], 1);
                    }
                    this.lastKnobStepIndex = 255;
                    return;
                }
                return;
            // Command 0x72 carries a steering-wheel key: bit 7 of the first data byte sets
            // pressedFlag, bytes 6 and 7 go to sendSteerAnglePair with 134, and byte 4 is the key
            // code.
            case 114:
                if (offset + 7 >= buffer.length) {
                    return;
                }
                if ((buffer[offset + 2] & 255 & 128) == 128) {
                    this.pressedFlag = 1;
                } else {
                    this.pressedFlag = 0;
                }
                CanbusFactory.sendSteerAnglePair(buffer[offset + 6] & 0xFF, buffer[offset + 7] & 0xFF, 134);
                this.keyCode = buffer[offset + 4] & 0xFF;
                int keyIndex = 0;
                while (keyIndex < this.keyMap.length) {
                    if (this.keyCode != this.keyMap[keyIndex][0]) {
                        keyIndex++;
                        continue;
                    }
                    if (this.keyCode != 0) {
                        this.lastKeyIndex = keyIndex;
                    }
                    break;
                }
                if (this.keyCode != 0) {
                    // The press is sent only when no repeat is running; holding a key sends it
                    // again only after repeatTask has reset the count.
                    if (keyIndex < this.keyMap.length && this.repeatCount == 0) {
                        this.repeatCount = (byte) (this.repeatCount + 1);
                        // Bus code 15 while lockState is 2 sends the notice flag instead of its
                        // mapped key, but the repeat still starts.
                        if (this.keyMap[keyIndex][0] == 15 && CanBusState.lockState == 2) {
                            sendNoticeFlag();
                        } else {
                            BusSender.sendKey(this.keyMap[keyIndex][1], 0);
                        }
                        BusSender.startRepeat(this.repeatTask);
                    }
                    return;
                }
                // Release: sends the stored key as released, stops the repeat and clears the count
                // so the next press is sent at once.
                if (this.lastKeyIndex < this.keyMap.length && this.lastKeyIndex != 255) {
                    BusSender.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
                    BusSender.stopRepeat(this.repeatTask);
                    this.repeatCount = 0;
                }
                this.lastKeyIndex = 255;
                return;
            // Command 0x41 carries eight radar bytes, the four rear sensors first and then the
            // four front ones, each turned into a level by decodeLevel (a byte of 2 gives 6).
            case 65:
                if (offset + 9 >= buffer.length) {
                    return;
                }
                HandlerMain.radarRl(decodeLevel(buffer[offset + 2] & 255));
                HandlerMain.radarRml(decodeLevel(buffer[offset + 3] & 255));
                HandlerMain.radarRmr(decodeLevel(buffer[offset + 4] & 255));
                HandlerMain.radarRr(decodeLevel(buffer[offset + 5] & 255));
                HandlerMain.radarFl(decodeLevel(buffer[offset + 6] & 255));
                HandlerMain.radarFml(decodeLevel(buffer[offset + 7] & 255));
                HandlerMain.radarFmr(decodeLevel(buffer[offset + 8] & 255));
                HandlerMain.radarFr(decodeLevel(buffer[offset + 9] & 255));
                return;
            // Command 0x31 maps single bits to numbered parameters; shifting the signed byte and
            // masking with 1 still yields the correct bit 0 to 7, because sign extension only
            // fills higher bits.
            case 49:
                if (offset + 9 >= buffer.length) {
                    return;
                }
                CanbusFactory.sendParam(10, (buffer[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(62, (buffer[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(11, (buffer[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(12, (buffer[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(13, (buffer[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(16, (buffer[offset + 4] >> 5) & 1);
                CanbusFactory.sendParam(65, (buffer[offset + 4] >> 4) & 1);
                byte modeByte = buffer[offset + 6];
                int param18Flag = 0;
                int param19Flag = 0;
                int param20Flag = 0;
                int param49Flag = 0;
                // Mode byte values 1, 3, 5, 6 and 12 each raise a fixed set of flags among
                // parameters 18, 19, 20 and 49; any other value leaves all four at 0, while
                // parameter 15 is always sent as 0.
                switch (modeByte & 255) {
                    case 1:
                        param49Flag = 1;
                        break;
                    case 3:
                        param20Flag = 1;
                        break;
                    case 5:
                        param19Flag = 1;
                        param20Flag = 1;
                        break;
                    case 6:
                        param19Flag = 1;
                        break;
                    case 12:
                        param18Flag = 1;
                        param20Flag = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(15, 0);
                CanbusFactory.sendParam(18, param18Flag);
                CanbusFactory.sendParam(19, param19Flag);
                CanbusFactory.sendParam(20, param20Flag);
                CanbusFactory.sendParam(49, param49Flag);
                // modeByte is passed as a signed byte widened to int, so values above 127 arrive
                // negative (0x80 becomes -128), unlike parameter 21, which is masked.
                CanbusFactory.sendParam(77, modeByte);
                CanbusFactory.sendParam(21, buffer[offset + 7] & 255);
                byte leftTemp = buffer[offset + 8];
                byte rightTemp = buffer[offset + 9];
                // When the system property named in the call is true, the bytes at offsets 8 and 9
                // trade places, so parameter 27 takes byte 9 and parameter 28 takes byte 8.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte swap = buffer[offset + 8];
                    rightTemp = buffer[offset + 9];
                    leftTemp = rightTemp;
                    rightTemp = swap;
                }
                // Values 254 and 255 are sent as -2 and -3; anything else goes out as its unsigned
                // value.
                switch (leftTemp & 255) {
                    case 254:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, leftTemp & 255);
                        break;
                }
                switch (rightTemp & 255) {
                    case 254:
                        CanbusFactory.sendParam(28, -2);
                        return;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        return;
                    default:
                        CanbusFactory.sendParam(28, rightTemp & 255);
                        return;
                }
            // Command 0x32 carries two big-endian 16-bit values: bytes 4 and 5 go to parameters 99
            // and 1032, bytes 6 and 7 to parameter 98. For example, 0x01 0x2C gives 300.
            case 50:
                if (offset + 7 >= buffer.length) {
                    return;
                }
                int[] firstValue = new int[1];
                firstValue[0] = buffer[offset + 4] << 8 & 0xFF00 | buffer[offset + 5] & 0xFF;
                CanbusFactory.sendParams(99, firstValue);
                CanbusFactory.sendParam(1032, buffer[offset + 4] << 8 & 0xFF00 | buffer[offset + 5] & 0xFF);
                int[] secondValue = new int[1];
                secondValue[0] = buffer[offset + 7] & 0xFF | buffer[offset + 6] << 8 & 0xFF00;
                CanbusFactory.sendParams(98, secondValue);
                return;
            // Command 0xF0: the bytes after the command, length minus 2 of them, become the
            // display name, decoded with the platform default charset.
            case -16:
                if (length >= 2 && offset + length <= buffer.length) {
                    CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only when fans are supported: the first three source EQ gains are halved and clamped to
     * 0..10 (gain 15 gives 7). With no params all three go to panel keys 4, 8 and 6; otherwise
     * params[1] picks one of them, and a single-element array sends nothing.
     */
    @Override
    public void setFanLevel(int[] params) {
        if (this.settings.fanSupported == 1) {
            int[] fanPercent = DataSound.EQ_GAIN_SRC;
            leftLevel = ToolkitMath.clamp(fanPercent[0] >> 1, 0, 10);
            rightLevel = ToolkitMath.clamp(fanPercent[1] >> 1, 0, 10);
            rearLevel = ToolkitMath.clamp(fanPercent[2] >> 1, 0, 10);
            if (params == null || params.length == 0) {
                sendToPanel(PanelKey.FAN_FRONT_LEFT, FAN_LEVELS[leftLevel]);
                sendToPanel(PanelKey.FAN_FRONT_RIGHT, FAN_LEVELS[rightLevel]);
                sendToPanel(PanelKey.FAN_DRIVER, FAN_LEVELS[rearLevel]);
                return;
            }
            if (params.length > 1) {
                switch (params[1]) {
                    case 0:
                        sendToPanel(4, FAN_LEVELS[leftLevel]);
                        return;
                    case 1:
                        sendToPanel(8, FAN_LEVELS[rightLevel]);
                        return;
                    case 2:
                        sendToPanel(6, FAN_LEVELS[rearLevel]);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Only when rear output is supported: fade and balance are clamped to 0..15 and looked up in
     * REAR_LEVELS. With no params both are sent; otherwise params[1] 0 sends the balance value to
     * key 2 and 1 sends the fade value to key 3.
     */
    @Override
    public void setRearLevel(int[] params) {
        if (this.settings.rearSupported == 1) {
            airLevel = ToolkitMath.clamp(DataSound.sFadeSrc, 0, REAR_LEVELS.length - 1);
            blowerLevel = ToolkitMath.clamp(DataSound.sBalSrc, 0, REAR_LEVELS.length - 1);
            if (params == null || params.length == 0) {
                sendToPanel(PanelKey.FAN_PASSENGER, REAR_LEVELS[airLevel]);
                sendToPanel(PanelKey.FAN_BLOWER, REAR_LEVELS[blowerLevel]);
                return;
            }
            if (params.length > 1) {
                switch (params[1]) {
                    case 0:
                        sendToPanel(2, REAR_LEVELS[blowerLevel]);
                        return;
                    case 1:
                        sendToPanel(3, REAR_LEVELS[airLevel]);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Turns an index into a step through STEP_VALUES and starts the ramp toward it; for example,
     * tempValue 5 gives target 8.
     */
    @Override
    public void setTempValue(int tempValue) {
        if (this.settings.tempSupported == 1) {
            targetStep = STEP_VALUES[ToolkitMath.clamp(tempValue, 0, STEP_VALUES.length - 1)];
            setStep(targetStep);
        }
    }

    /**
     * For ids 33 to 37 a status pulse goes out only when the requested value disagrees with the
     * current slot: 33 uses slot 10 and status 1, 34 slot 11 and 2, 35 slot 13 and 4, 36 slot 65
     * and 5, 37 slot 16 and 6.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (params != null && params.length >= 2) {
            switch (params[0]) {
                case 33:
                    if (params[1] == 0) {
                        if (CanBusState.slotValues[10] == 1) {
                            sendStatus(1);
                        }
                        return;
                    } else if (CanBusState.slotValues[10] == 0) {
                        sendStatus(1);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (params[1] == 0) {
                        if (CanBusState.slotValues[11] == 1) {
                            sendStatus(2);
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 0) {
                        sendStatus(2);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (params[1] == 0) {
                        if (CanBusState.slotValues[13] == 1) {
                            sendStatus(4);
                        }
                        return;
                    } else if (CanBusState.slotValues[13] == 0) {
                        sendStatus(4);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (params[1] == 0) {
                        if (CanBusState.slotValues[65] == 1) {
                            sendStatus(5);
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 0) {
                        sendStatus(5);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (params[1] == 0) {
                        if (CanBusState.slotValues[16] == 1) {
                            sendStatus(6);
                        }
                        return;
                    } else if (CanBusState.slotValues[16] == 0) {
                        sendStatus(6);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    // Id 38 (slot 12, status 7) reacts only to values 1 and 0; other values do
                    // nothing.
                    if (params[1] == 1) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendStatus(7);
                            return;
                        }
                        return;
                    } else if (params[1] == 0 && CanBusState.slotValues[12] == 1) {
                        sendStatus(7);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Id 39 sends status 11 for -1 and status 12 for any other value.
                    if (params[1] == -1) {
                        sendStatus(11);
                        return;
                    }
                    sendStatus(12);
                    return;
                case 40:
                default:
                    return;
                // Ids 41 and 42 always send a pulse: 13 or 15 for a non-zero value, 14 or 16 for
                // zero.
                case 41:
                    if (params[1] != 0) {
                        sendStatus(13);
                        return;
                    } else {
                        sendStatus(14);
                        return;
                    }
                case 42:
                    if (params[1] != 0) {
                        sendStatus(15);
                        return;
                    } else {
                        sendStatus(16);
                        return;
                    }
            }
        }
    }

    @Override
    public void cmd(int cmdCode, int[] params, float[] flts, String[] strs) {
        // Code 0 expects params[0] as the id and params[1] as 1 or 0, and sends both a checksummed
        // packet and an MCU write; other values of params[1] do nothing, and code 1003 sends one
        // fixed MCU write.
        switch (cmdCode) {
            case 0:
                if (params == null) {
                    return;
                }
                if (params.length > 1) {
                    if (params[1] == 1) {
                        sendPacket(new byte[]{90, -91, 2, 61, (byte) params[0], 1, 0});
                    } else if (params[1] == 0) {
                        sendPacket(new byte[]{90, -91, 2, 61, (byte) params[0], 0, 0});
                    }
                    if (params[1] == 1) {
                        ToolkitDev.writeMcu(227, 2, 61, params[0], 1);
                        return;
                    } else if (params[1] == 0) {
                        ToolkitDev.writeMcu(227, 2, 61, params[0], 0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1003:
                ToolkitDev.writeMcu(227, 2, -3, 1, 0);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int id, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // updateCode is used as a slot index and must be 0 to 99; anything else writes nothing.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    // The last byte of the packet receives the checksum
    public static void sendPacket(byte[] data) {
        // The sum runs from data[0] through the last byte itself, so callers leave 0 in that slot.
        // {90, -91, 2, 61, 1, 1, 0} sums to 0x140 and gets 0x40. Unlike the receive check, this
        // sum covers the header and has no minus 1.
        if (data != null && data.length > 2) {
            int len = data.length - 1;
            byte total = data[0];
            for (int i = 1; i <= len; i++) {
                total += data[i];
            }
            data[len] = (byte) (total & 0xFF);
            ToolkitDev.writeCanbusDirect(data);
        }
    }

    /**
     * Coalesces rapid updates for one panel key: schedule stores the newest value and posts itself
     * only if no post is pending, so several calls within the delay send only the last value.
     */
    public static class DelayedSender implements Runnable {
        public int id;
        public int value;
        public boolean pending;
        public int delay;

        public synchronized void schedule(int newValue) {
            this.value = newValue;
            if (!this.pending) {
                this.pending = true;
                HandlerUI.getInstance().postDelayed(this, this.delay);
            }
        }

        /**
         * Writes the latest value under this sender's id and clears pending, so the next schedule
         * posts again; both methods lock the same instance, so a value cannot change mid-write.
         */
        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 2, 173, this.id, this.value);
            this.pending = false;
        }
    }

    public static void sendToPanel(int key, int cmd) {
        DelayedSender delayedSender = SENDERS.get(key);
        if (delayedSender != null) {
            delayedSender.schedule(cmd);
        }
    }

    protected static class PanelKey {
        public static final int FAN_FRONT_LEFT = 4;
        public static final int FAN_FRONT_RIGHT = 8;
        public static final int FAN_DRIVER = 6;
        public static final int FAN_PASSENGER = 3;
        public static final int FAN_BLOWER = 2;
        static final int TEMP_LEFT = 1;
    }

    /**
     * Pushes the current source volume through the step ramp and resends every fan and rear level,
     * because null params select the send-all branches.
     */
    public final void refreshAll() {
        setTempValue(DataSound.sVolSrc);
        setFanLevel(null);
        setRearLevel(null);
    }

    // Moves the current step one unit towards the target step every 100 ms
    public final synchronized void setStep(int step) {
        // Works from the static currentStep and targetStep. It moves one unit, sends it to panel
        // key 1 and posts itself again after 100 ms until the two match, then sends the target
        // once more. From 5 toward 8 it sends 6, 7, 8 and a final 8.
        int current = currentStep;
        int target = targetStep;
        if (current < target) {
            ready = false;
            sendToPanel(PanelKey.TEMP_LEFT, currentStep = current + 1);
            HandlerUI.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStep(currentStep);
                }
            }, 100L);
        } else if (current > target) {
            ready = false;
            sendToPanel(PanelKey.TEMP_LEFT, currentStep = current - 1);
            HandlerUI.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStep(currentStep);
                }
            }, 100L);
        } else {
            ready = true;
            currentStep = target;
            sendToPanel(PanelKey.TEMP_LEFT, target);
        }
    }

    /**
     * Codes 1 to 4 give 9, 6, 3 and 0; every other code, including 0, gives 15.
     */
    public static int decodeLevel(int code) {
        switch (code) {
            default:
                return 15;
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 0;
        }
    }

    /**
     * Gives the source code shown on the panel for the current app. For the radio app, bands 65536
     * to 65538 give 1 to 3 and bands 0 and 1 give 4 and 5; other bands and unknown apps give 0.
     */
    public static byte modeCode() {
        byte code;
        switch (DataMain.sAppId) {
            case 0:
                code = 9;
                break;
            case 1: {
                int band = DataRadio.sBand;
                if (band - 65536 == 0) {
                    code = 1;
                } else if (band - 65536 == 1) {
                    code = 2;
                } else if (band - 65536 == 2) {
                    code = 3;
                } else if (band == 0) {
                    code = 4;
                } else if (band == 1) {
                    code = 5;
                } else {
                    code = 0;
                }
                break;
            }
            case 2:
            case 3:
                code = 10;
                break;
            case 4:
                switch (DataDvd.sDeviceType) {
                    case 1:
                        code = 7;
                        break;
                    case 2:
                        code = 14;
                        break;
                    case 3:
                        code = 13;
                        break;
                    default:
                        code = 0;
                        break;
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
        // sHostBackcar set to 1 overrides every source with 16.
        return DataMain.sHostBackcar == 1 ? 16 : code;
    }

    /**
     * Builds a 15-character source line padded with spaces: index 0 holds 13, index 1 holds 210,
     * index 2 holds modeCode, and the app's own text fills from index 3. It goes to the MCU after
     * a leading 227.
     */
    public static void sendTimeDisplay() {
        int[] displayBuffer = new int[15];
        for (int i = 0; i < 15; i++) {
            displayBuffer[i] = 32;
        }
        displayBuffer[0] = 13;
        displayBuffer[1] = 210;
        displayBuffer[2] = modeCode();
        switch (DataMain.sAppId) {
            case 1: {
                int band = DataRadio.sBand;
                int freq = DataRadio.sFreq;
                displayBuffer[3] = 48;
                // A channel number gives '0' then a digit from '1' to '6' ((channel % 6) + 1).
                displayBuffer[4] = ((DataRadio.sChannel & 255) % 6) + 1 + 48;
                if (displayBuffer[4] == 0) {
                    displayBuffer[4] = 54;
                }
                displayBuffer[6] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                // For bands 65536 to 65538 the frequency gets a decimal point (10170 shows as
                // "101.7"); other bands show up to five digits, with the top two blanked when zero
                // (1440 shows as " 1440").
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    displayBuffer[7] = (freq % 10000) / 1000 == 0 ? ((freq % 10000) / 1000) + 32 : ((freq % 10000) / 1000) + 48;
                    displayBuffer[8] = ((freq % 1000) / 100) + 48;
                    displayBuffer[9] = ((freq % 100) / 10) + 48;
                    displayBuffer[10] = (freq % 10) + 48;
                } else {
                    displayBuffer[7] = ((freq % 10000) / 1000) + 48;
                    displayBuffer[8] = ((freq % 1000) / 100) + 48;
                    displayBuffer[9] = 46;
                    displayBuffer[10] = ((freq % 100) / 10) + 48;
                }
                break;
            }
            case 4:
                // With tracks present, it shows a three-digit track, a space and the play time as
                // mmss, so track 7 at 125 seconds shows "007 0205".
                if (DataDvd.sTotalTrack != 0) {
                    int track = DataDvd.sPlayTrack;
                    displayBuffer[3] = ((track / 100) % 10) + 48;
                    displayBuffer[4] = ((track / 10) % 10) + 48;
                    displayBuffer[5] = (track % 10) + 48;
                    displayBuffer[6] = 32;
                    int seconds = DataDvd.sPlayTime;
                    displayBuffer[7] = ((seconds / 60) / 10) + 48;
                    displayBuffer[8] = ((seconds / 60) % 10) + 48;
                    displayBuffer[9] = ((seconds % 60) / 10) + 48;
                    displayBuffer[10] = ((seconds % 60) % 10) + 48;
                }
                break;
            case 6:
                // Only for TV type 1: the channel without a leading zero, a '-', and the frequency
                // divided by 100 with a decimal point before its last two digits.
                if (DataTv.sTvType == 1) {
                    int channel = DataTv.sChannel;
                    if (channel / 10 > 0) {
                        displayBuffer[3] = (channel / 10) + 48;
                    }
                    displayBuffer[4] = (channel % 10) + 48;
                    displayBuffer[5] = 45;
                    int freq = DataTv.sFreq / 100;
                    int highDigit = freq / 10000;
                    if (highDigit > 0) {
                        displayBuffer[6] = highDigit + 48;
                    }
                    displayBuffer[7] = ((freq % 10000) / 1000) + 48;
                    displayBuffer[8] = ((freq % 1000) / 100) + 48;
                    displayBuffer[9] = 46;
                    displayBuffer[10] = ((freq % 100) / 10) + 48;
                    displayBuffer[11] = (freq % 10) + 48;
                }
                break;
            case 8:
            case 9:
                if (DataMain.sTrackCnt != 0) {
                    int track = DataMain.sTrack;
                    displayBuffer[3] = ((track / 100) % 10) + 48;
                    displayBuffer[4] = ((track / 10) % 10) + 48;
                    displayBuffer[5] = (track % 10) + 48;
                    displayBuffer[6] = 32;
                    int seconds = DataMain.sPlayTime;
                    displayBuffer[7] = ((seconds / 60) / 10) + 48;
                    displayBuffer[8] = ((seconds / 60) % 10) + 48;
                    displayBuffer[9] = ((seconds % 60) / 10) + 48;
                    displayBuffer[10] = ((seconds % 60) % 10) + 48;
                }
                break;
            default:
                break;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int n = 0; n < displayBuffer.length;) {
            // Each character is narrowed to a signed byte, so 210 is stored as -46.
            packet[n + 1] = (byte) displayBuffer[n];
            n++;
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Sends up to seven characters, each as the high and low byte of codePointAt(i); "Hi" becomes
     * 0x00 0x48 0x00 0x69, and unused slots of the 19-int packet stay 0.
     */
    public final void sendTextLabel(int dtype, String str) {
        if (str == null) {
            str = "";
        }
        int[] intBuf = new int[19];
        intBuf[0] = 227;
        intBuf[1] = 16;
        intBuf[2] = dtype;
        for (int i = 0, e = str.length() > 7 ? 7 : str.length(); i < e; i++) {
            int codePoint = str.codePointAt(i);
            intBuf[i * 2 + 3] = (codePoint >> 8) & 255;
            intBuf[i * 2 + 4] = codePoint & 255;
        }
        ToolkitDev.writeMcu(intBuf);
    }

    public final void sendStatus(int muteStatus) {
        // Each status goes out as an on (1) followed by an off (0), both as a raw checksummed
        // packet and through ToolkitDev.
        sendPacket(new byte[]{90, -91, 2, 61, (byte) muteStatus, 1, 0});
        sendPacket(new byte[]{90, -91, 2, 61, (byte) muteStatus, 0, 0});
        ToolkitDev.writeMcu(227, 2, 61, muteStatus, 1);
        ToolkitDev.writeMcu(227, 2, 61, muteStatus, 0);
    }

    // Shows "VOL nn" or "MUTE" on the panel display
    public void sendVolumeText() {
        int[] displayBuffer = new int[15];
        // Arming holdCounter makes sourceDisplayTask skip four refreshes, so this text stays
        // visible.
        holdCounter = 4;
        for (int i = 0; i < 15; i++) {
            displayBuffer[i] = 32;
        }
        displayBuffer[0] = 13;
        displayBuffer[1] = 210;
        displayBuffer[2] = modeCode();
        int volume;
        // MUTE is shown when the source is muted or the destination volume is 0. Otherwise volume
        // 25 shows "VOL 25" and 7 shows "VOL  7", because the tens digit is written only from 10
        // up.
        if (DataSound.sMuteSrc != 1 && (volume = DataSound.sVolDst) != 0) {
            displayBuffer[3] = 86;
            displayBuffer[4] = 79;
            displayBuffer[5] = 76;
            if (volume >= 10) {
                displayBuffer[7] = (volume / 10) + 48;
            }
            displayBuffer[8] = (volume % 10) + 48;
        } else {
            displayBuffer[3] = 77;
            displayBuffer[4] = 85;
            displayBuffer[5] = 84;
            displayBuffer[6] = 69;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int n = 0; n < displayBuffer.length;) {
            packet[n + 1] = (byte) displayBuffer[n];
            n++;
        }
        ToolkitDev.writeMcu(packet);
    }

    public void sendNoticeFlag() {
        ToolkitDev.writeMcu(227, 2, 253, 1, 0);
    }

    /**
     * Codes 32 to 34 switch the radio band (32 with -2, 33 and 34 with -3), 35, 37 and 38 open the
     * home, navigation and phone screens, 36 and 39 both trigger mode, and other codes are
     * ignored.
     */
    public void handleKey(int buttonCode) {
        switch (buttonCode) {
            case 32:
                DataRadio.sCmd.band(-2);
                return;
            case 33:
            case 34:
                DataRadio.sCmd.band(-3);
                return;
            case 35:
                HandlerMain.mcuKeyHome();
                return;
            case 36:
                HandlerMain.mcuKeyMode();
                return;
            case 37:
                HandlerMain.mcuKeyNavi();
                return;
            case 38:
                HandlerMain.mcuKeyBtPhone();
                return;
            case 39:
                HandlerMain.mcuKeyMode();
                return;
            default:
                return;
        }
    }
}
