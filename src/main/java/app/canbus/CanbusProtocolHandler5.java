/*
 * Decodes frames from a CAN bus interface and encodes commands back to it. parseFrame picks a
 * decoder by a frame's first byte and turns status, key, temperature, tire, text and bit-flag data
 * into CanbusFactory parameters, widget-slot dispatches, MainControl calls and app switches.
 * sendValues, sendPacket and the key branches build outgoing frames for CanSender. Fields such as
 * sourceMode, levelStep, modeFlag, sideFlag, pressCount, focusCount and bitState carry what
 * earlier frames reported into the handling of later ones. onInit sends start-up requests and
 * registers sourceCheckTask, emptyTask and clockTickTask, and onRelease removes those same three
 * instances.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Log;

import java.lang.reflect.Array;

import app.bluetooth.BtState;
import app.util.AppLauncher;
import app.util.HandlerTask;
import app.util.MainHandler;
import app.util.ModuleCallbackList;
import app.util.RemovableHandler;
import app.core.SystemController;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.dvd.TimeState;
import app.radio2.RadioCommands;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqState;
import app.sound.SoundManager;
import protocol.CanSender;

public class CanbusProtocolHandler5 extends BaseModule {
    /**
     * Holds the state byte (offset+3) of the most recent key frame. It is written before the key
     * switch runs, so keys 72, 82 and 83 see the state of the frame being handled: state 0 sends
     * their key with 1, and any other state sends it with 0.
     */
    public int reverseFlag;
    /**
     * Index into keyMap of the last matched car key code. The state-0 branch of the keyMap lookup
     * sends keyMap[zIndex], and the index keeps its value until another code matches.
     */
    public int zIndex;
    /**
     * Source number from the type-17 status frame (sub-type 1/1, byte 4), with raw 16 stored as 2
     * and raw 17 as 3. Every command built with second byte 177 sends sourceMode + 1 as its third
     * byte, so the default 0 goes out as 1.
     */
    public int sourceMode = 0;
    /**
     * Low nibble of status byte 7. The key handlers treat it as a step from 1 to 10 and wrap at
     * both ends: stepping up from 10 sends 1, and stepping down from 1 sends 10.
     */
    public int levelStep = 1;
    /**
     * Counts repeat frames (state 2) of keys 3 and 4 since the count was last cleared. The fourth
     * repeat sends the long-press command once, and a state-0 frame steps levelStep only while the
     * count is below 4.
     */
    public int pressCount = 0;
    /**
     * Bit 5 of status byte 7. When it is 1, keys 14 and 15 send command 35 with argument 1 or 0.
     * When it is 0, they send commands 32 or 33 instead.
     */
    public int modeFlag = 0;
    /**
     * Starts at 10 and drops by one for each new second that clockTickTask observes. It stops at
     * 0.
     */
    public int retryCount = 10;
    /**
     * Number of entries in the current type-17 text list (sub-type 1/83) whose first byte failed
     * the letter-or-digit test. It resets when entry number 1 arrives.
     */
    public int punctCount = 0;
    /**
     * Channel-count values remembered for the two command groups of frame type 121. A value of -1
     * means nothing has been captured yet, so the first command that needs a slot fills it from
     * EqState.channelCount.
     */
    public int savedValue2 = -1;
    public int savedValue1 = -1;
    /**
     * Set to 1 after command 1 or 4 and to 0 after command 2 or 5. It tells the next command which
     * saved slot the current channel count belongs to.
     */
    public int toggleState = 0;
    /**
     * Signed byte 5 of the last type-80 frame. The delayed task posted by command 5 reads it.
     */
    public int lastValue = 0;
    /**
     * Status byte 3 of the last type-85 frame. The initial 100 matches none of the statuses 0, 6,
     * 7 or 8 that the delayed task of command 5 tests.
     */
    public int lastStatus = 100;
    /**
     * Becomes true once 4000 ms have passed after the first type-85 frame. Until then, status 5 in
     * that frame is not acted on.
     */
    public boolean delayElapsed = false;
    public int lastCommand = 0;
    public int pendingValue = -1;
    /**
     * Set to 1 by sendValues code 73. The next type-17 status frame whose status bits read 0
     * resends the start-up request and clears it.
     */
    public int pendingInit = 0;
    /**
     * Cleared by a type-85 status of 9, or when sourceCheckTask runs for an app id outside its
     * list. Any other type-85 status sets it.
     */
    public boolean activeFlag = false;
    /**
     * Bit 1 of byte 2 of the last type-85 frame. Key 86 sends 0 when this is 1 and sends 1
     * otherwise, so each press sends the opposite of the reported value.
     */
    public int sideFlag = 0;
    public String[][] labelTable5x3 = (String[][]) Array.newInstance(String.class, 5, 3);
    public String[][] labelTable4x3 = (String[][]) Array.newInstance(String.class, 4, 3);
    /**
     * Repeat frames counted for the preset keys 32 to 41 since the last state-0 frame. Five
     * repeats mark a long press.
     */
    public int focusCount = 0;
    /**
     * Set once a long press has sent its store command. Later repeats then send nothing, and the
     * following state-0 frame does not also select the preset.
     */
    public boolean focusLocked = false;
    /**
     * Last key code looked up in keyMap, stored unsigned as 0 to 255.
     */
    public int lastKey = 0;
    // Pairs of {key code from the car, key code sent to the system}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{6, 12}, new int[]{7, 2}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 32}, new int[]{17, 33}, new int[]{18, 29}, new int[]{20, 2}, new int[]{32, 49}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 46}, new int[]{40, 47}, new int[]{41, 48}, new int[]{42, 50}, new int[]{43, 51}, new int[]{51, 1}, new int[]{52, 24}, new int[]{53, 22}, new int[]{54, 53}, new int[]{55, 9}, new int[]{56, 38}, new int[]{57, 18}, new int[]{61, 56}, new int[]{63, 0}, new int[]{72, 29}, new int[]{73, 32}, new int[]{74, 33}, new int[]{75, 34}, new int[]{76, 35}, new int[]{82, 18}, new int[]{83, 26}, new int[]{84, 11}, new int[]{87, 1}, new int[]{89, 58}, new int[]{90, 12}, new int[]{91, 25}};
    /**
     * Reads the current time and reduces it to whole seconds since the epoch. It decrements
     * retryCount only when that second differs from lastSecond, so several runs inside one second
     * count once. onInit queues it through CanbusFactory.addToQueueJ.
     */
    public Runnable clockTickTask = new Runnable() {
        @Override
        public void run() {
            // Time.toMillis(false) gives milliseconds since the epoch, and the integer division by
            // 1000 drops the fraction.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long sec = time.toMillis(false) / 1000;
            if (CanbusProtocolHandler5.this.lastSecond != sec) {
                CanbusProtocolHandler5.this.lastSecond = sec;
                if (CanbusProtocolHandler5.this.retryCount > 0) {
                    CanbusProtocolHandler5.this.retryCount = CanbusProtocolHandler5.this.retryCount - 1;
                }
            }
        }
    };
    /**
     * Starts at -1, so the first run of clockTickTask counts as a new second.
     */
    public long lastSecond = -1;
    /**
     * Runs when the app listeners fire. For any current app id other than 11, 12, 13, 0 and -1, it
     * sends command (175, 14, 1, 0) and clears activeFlag.
     */
    public Runnable sourceCheckTask = new Runnable() {

        @Override
        public void run() {
            int appId = DataState.currentAppId;
            if (appId != 12 && appId != 13 && appId != 11 && appId != 0 && appId != -1) {
                CanbusProtocolHandler5.this.sendPacket(198, 175, 14, 1, 0);
                CanbusProtocolHandler5.this.activeFlag = false;
            }
        }
    };
    /**
     * Registered with the state listeners in onInit and removed in onRelease. Its body does
     * nothing.
     */
    public Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    // Last reported state of each status bit, indexed by byte and bit
    public int[][] bitState = ((int[][]) Array.newInstance(Integer.TYPE, 16, 8));

    /**
     * Sets EqState.filteredValue to 24 and does nothing else.
     */
    @Override
    public void initVolume() {
        EqState.filteredValue = 24;
    }

    /**
     * Fixes the settings modes for this handler, registers sourceCheckTask and emptyTask with the
     * channel listeners, sends three start-up requests, then queues clockTickTask. onRelease
     * undoes each registration using the same instance.
     */
    @Override
    public void onInit() {
        this.settings.doorMode = 0;
        this.settings.radarMode = 1;
        this.settings.mediaMode = 1;
        this.settings.tireMode = 0;
        this.settings.keyMode = 1;
        this.settings.displayMode = 1;
        this.settings.airMode = 1;
        this.settings.amplifierMode = 0;
        ChannelTable.appListeners.add(this.sourceCheckTask, 1);
        ChannelTable.stateListeners.add(this.emptyTask, 1);
        // This first request is the same frame keepAliveTask sends. It is resent when a pending
        // init is cleared, and by the delayed check in the type-17 text-list handling. In every
        // CanSender call in this class, the third argument equals the number of bytes that follow
        // it.
        CanSender.send(227, 144, 3, 17, 1, 2);
        CanSender.send(227, 144, 3, 81, 48, 0);
        CanSender.send(227, 144, 3, 81, 36, 0);
        CanbusFactory.addToQueueJ(this.clockTickTask);
    }

    /**
     * Removes the listener and queue entries that onInit added, using the same task instances.
     */
    @Override
    public void onRelease() {
        ChannelTable.appListeners.remove(this.sourceCheckTask);
        ChannelTable.stateListeners.remove(this.emptyTask);
        CanbusFactory.removeFromQueueJ(this.clockTickTask);
    }

    /**
     * Static, so all instances share one task. It resends the first start-up request from onInit,
     * and sendValues code 100 schedules it 2000 ms ahead.
     */
    public static final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            CanSender.send(227, 144, 3, 17, 1, 2);
        }
    };

    /**
     * Entry point for outgoing commands; the switch runs only when hasLength(intValues, 1) is
     * true. Codes 70 to 82 build frames with second byte 177 and sourceMode + 1 as the third byte,
     * and code 85 uses second byte 178. Code 100 schedules keepAliveTask, codes 0 to 2 forward
     * caller-supplied bytes, and any other code does nothing.
     */
    @Override
    public void sendValues(int code, int[] intValues, float[] floatValues, String[] stringValues) {
        if (hasLength(intValues, 1)) {
            switch (code) {
                case 70:
                    if (intValues != null && intValues.length > 0) {
                        // Sends the caller's value as the fourth byte after the fixed command 35.
                        sendPacket(198, 177, this.sourceMode + 1, 35, intValues[0]);
                        return;
                    }
                    return;
                case 71:
                    if (intValues != null && intValues.length > 0) {
                        // A value of 1 selects command 33, and any other value selects command 32.
                        // The value itself is not sent.
                        if (intValues[0] == 1) {
                            sendPacket(198, 177, this.sourceMode + 1, 33, 0);
                        } else {
                            sendPacket(198, 177, this.sourceMode + 1, 32, 0);
                        }
                        return;
                    }
                    return;
                case 72:
                    if (intValues != null && intValues.length > 0) {
                        int v = intValues[0];
                        // Values 0 to 3 pick command bytes 37 to 40, and anything above 3 falls
                        // back to 37. The fourth byte still carries the original value, so 2 sends
                        // (39, 2) and 6 sends (37, 6).
                        if (v > 3) {
                            v = 0;
                        }
                        sendPacket(198, 177, this.sourceMode + 1, v + 37, intValues[0]);
                        return;
                    }
                    return;
                case 73:
                    if (intValues != null && intValues.length > 0) {
                        // Marks that a reply is expected. The next type-17 status frame whose
                        // status bits read 0 resends the start-up request and clears this flag.
                        this.pendingInit = 1;
                        sendPacket(198, 177, this.sourceMode + 1, 41, 0);
                        return;
                    }
                    return;
                case 80:
                    if (intValues != null && intValues.length > 0) {
                        // Clamps into 0..11 in place, so the caller's array changes too. For
                        // example, -3 becomes 0 and 15 becomes 11.
                        if (intValues[0] < 0) {
                            intValues[0] = 0;
                        } else if (intValues[0] > 11) {
                            intValues[0] = 11;
                        }
                        sendPacket(198, 177, this.sourceMode + 1, 36, intValues[0]);
                        return;
                    }
                    return;
                case 82:
                    if (intValues != null && intValues.length > 0) {
                        // Clamps into 1..10, the same range the key handlers keep levelStep in,
                        // and sends the value itself as the command byte. For example, 0 sends 1
                        // and 12 sends 10.
                        if (intValues[0] < 1) {
                            intValues[0] = 1;
                        } else if (intValues[0] > 10) {
                            intValues[0] = 10;
                        }
                        sendPacket(198, 177, this.sourceMode + 1, intValues[0], 0);
                        return;
                    }
                    return;
                case 85:
                    if (intValues != null && intValues.length > 0) {
                        // Uses the caller's value directly as the third byte, with no range check.
                        sendPacket(198, 178, intValues[0], 0, 0);
                        return;
                    }
                    return;
                case 100:
                    // Hands keepAliveTask to HandlerTask.postCancelable, then schedules it on the
                    // same handler 2000 ms later.
                    HandlerTask.postCancelable(RemovableHandler.getInstance(), keepAliveTask);
                    HandlerTask.post(RemovableHandler.getInstance(), keepAliveTask, 2000L);
                    return;
                default:
                    // Codes 0 to 2 are reached only through this default branch, because the outer
                    // switch has no cases for them.
                    switch (code) {
                        case 0:
                            if (intValues != null && intValues.length > 2) {
                                // Forwards three raw values as a three-byte frame; -112 has the
                                // same low eight bits as the 144 used in onInit. dispatchLocal
                                // reaches this path with its own three values.
                                CanSender.send(227, -112, 3, intValues[0], intValues[1], intValues[2]);
                                return;
                            }
                            return;
                        case 1:
                            // Uses only the first two values, each cast to a byte before
                            // sendPacket casts it again.
                            sendPacket(198, (byte) intValues[0], (byte) intValues[1], 0, 0);
                            return;
                        case 2:
                            if (intValues != null && intValues.length > 3) {
                                // Forwards four caller values unchanged as a full sendPacket
                                // frame.
                                sendPacket(198, intValues[0], intValues[1], intValues[2], intValues[3]);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The subtraction form keeps offset + length from overflowing int. Together these checks
        // keep every index below offset + length inside the array.
        if (data == null || offset < 0 || length < 1 || length > data.length - offset) {
            return;
        }
        // Bytes are signed here, so values above 127 would need negative labels. Every frame type
        // handled is below 128.
        switch (data[offset]) {
            // Type 17 carries a sub-type in bytes 2 and 3. (1, 1) is a source status with trailing
            // text, (1, 83) is one entry of a text list, and (16, x) selects further records.
            // Other pairs are ignored.
            case 17:
                if (length < 4) {
                    return;
                }
                if (data[offset + 2] == 1) {
                    if (data[offset + 3] == 1) {
                        // Bytes 4 to 7 are read below, so at least 8 bytes are needed.
                        if (length < 8) {
                            return;
                        }
                        // Stored unsigned. Raw 16 and 17 are folded to 2 and 3 and other values
                        // are kept, so 0x10 gives 2 and 0x01 gives 1.
                        this.sourceMode = data[offset + 4] & 255;
                        if (this.sourceMode == 16) {
                            this.sourceMode = 2;
                        } else if (this.sourceMode == 17) {
                            this.sourceMode = 3;
                        }
                        // Widgets receive the folded sourceMode under id 132 before the other
                        // status fields are sent.
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 132, new int[]{this.sourceMode}, null, null);
                        // Byte 7 holds several fields. For 0xA3, bit 7 is 1 (param 144), bit 5 is
                        // 1 (modeFlag and param 139), bit 4 is 0 (param 140), and the low nibble 3
                        // becomes levelStep. Shifting the signed byte does no harm because each
                        // result is masked.
                        this.modeFlag = (data[offset + 7] >> 5) & 1;
                        CanbusFactory.sendParam(144, (data[offset + 7] >> 7) & 1);
                        CanbusFactory.sendParam(139, (data[offset + 7] >> 5) & 1);
                        CanbusFactory.sendParam(140, (data[offset + 7] >> 4) & 1);
                        // The nibble can range over 0 to 15; the key handlers compare it only with
                        // 1 and 10 when wrapping.
                        this.levelStep = data[offset + 7] & 15;
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 142, new int[]{this.levelStep}, null, null);
                        // The status reuses bits 5 and 4, so it is 0 only when params 139 and 140
                        // were both just sent as 0. For 0xA3 it is 2.
                        int status = (data[offset + 7] >> 4) & 3;
                        if (this.pendingInit == 1 && status == 0) {
                            CanSender.send(227, 144, 3, 17, 1, 2);
                            this.pendingInit = 0;
                        }
                        // Each byte from offset+8 to the end becomes one char in 0..255. An 8-byte
                        // frame gives an empty string.
                        String frameStr = "";
                        for (int i = offset + 8; i < offset + length; i++) {
                            frameStr = frameStr + ((char) (data[i] & 255));
                        }
                        // The second value is little-endian over bytes 5 and 6, so 0x34 followed
                        // by 0x12 gives 0x1234.
                        CanbusFactory.sendIntArrayString(131, new int[]{(data[offset + 7] >> 7) & 1, ((data[offset + 6] & 255) << 8) | (data[offset + 5] & 255)}, frameStr);
                        return;
                    } else if (data[offset + 3] == 83) {
                        // Needs 9 bytes, because the first text byte at offset+8 is tested below.
                        if (length < 9) {
                            return;
                        }
                        CanbusFactory.sendParam(138, data[offset + 7] & 255);
                        // Same folding as sourceMode: 16 becomes 2 and 17 becomes 3.
                        int temp = data[offset + 5] & 255;
                        if (temp == 16) {
                            temp = 2;
                        } else if (temp == 17) {
                            temp = 3;
                        }
                        // Byte 6 numbers the entry, and entry 1 starts a new count.
                        if ((data[offset + 6] & 255) == 1) {
                            this.punctCount = 0;
                        }
                        // Count entries that do not start with a letter or digit
                        if ((data[offset + 8] <= 48 || data[offset + 8] > 57)
                                && (data[offset + 8] < 97 || data[offset + 8] > 122)
                                && (data[offset + 8] < 65 || data[offset + 8] > 90)) {
                            this.punctCount++;
                        }
                        // Fires when entry 10 arrives, at least one counted entry has been seen
                        // since entry 1, and the app id is 11. The start-up request is then resent
                        // after 5000 ms, but only if app 11 is still current at that time.
                        if ((data[offset + 6] & 255) == 10 && this.punctCount > 0 && DataState.currentAppId == 11) {
                            MainHandler.closeVideo2().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (DataState.currentAppId == 11) {
                                        CanSender.send(227, 144, 3, 17, 1, 2);
                                    }
                                }
                            }, 5000L);
                        }
                        String page2 = "";
                        // Unlike the status text, this copy stops at the first zero byte.
                        for (int i2 = offset + 8; i2 < offset + length && data[i2] != 0; i2++) {
                            page2 = page2 + ((char) (data[i2] & 255));
                        }
                        // Sends the entry number and the folded source together with the text.
                        CanbusFactory.sendIntArrayString(134, new int[]{data[offset + 6] & 255, temp}, page2);
                        return;
                    } else {
                        return;
                    }
                } else if (data[offset + 2] == 16) {
                    switch (data[offset + 3]) {
                        case 16:
                            if (length < 12) {
                                return;
                            }
                            // Bytes 5 to 8 form a big-endian 32-bit value, which is negative when
                            // byte 5 is 0x80 or more.
                            CanbusFactory.sendParam(116, (((((data[offset + 5] & 255) << 24) | ((data[offset + 6] & 255) << 16)) | ((data[offset + 7] & 255) << 8)) | (data[offset + 8] & 255)));
                            // Bytes 9 to 11 form a big-endian 24-bit value, wrapped in a
                            // one-element array; for example, 01 02 03 gives 66051.
                            CanbusFactory.sendParam(117, new int[]{(((data[offset + 9] & 255) << 16) | ((data[offset + 10] & 255) << 8)) | (data[offset + 11] & 255)});
                            return;
                        case 81: {
                            // Needs 38 bytes, because the index is read from offset+36 and
                            // offset+37.
                            if (length < 38) {
                                return;
                            }
                            // The first value is 4 whenever byte 4 is 2; otherwise it is byte 5
                            // taken unsigned.
                            int temp2 = 4;
                            if (data[offset + 4] != 2) {
                                temp2 = data[offset + 5] & 255;
                            }
                            int index = ((data[offset + 36] & 255) << 8) | (data[offset + 37] & 255);
                            String curStr = "";
                            // Reads big-endian byte pairs from offset+6 as chars, so 0x01 0x02
                            // gives char 258. Stopping before offset+length-1 keeps every pair
                            // complete, so an odd trailing byte is dropped.
                            for (int bufferIndex = offset + 6; bufferIndex < offset + length - 1; bufferIndex += 2) {
                                curStr = curStr + ((char) (((data[bufferIndex] & 255) << 8) | (data[bufferIndex + 1] & 255)));
                            }
                            CanbusFactory.sendIntArrayString(118, new int[]{temp2, index}, curStr);
                            return;
                        }
                        case 82:
                            if (length < 6) {
                                return;
                            }
                            // A byte 4 of 0 sends 7. A byte 4 of 1 sends 5 when byte 5 is 0 and 6
                            // otherwise. Any other byte 4 sends nothing.
                            if (data[offset + 4] == 0) {
                                CanbusFactory.sendParam(115, 7);
                                return;
                            } else if (data[offset + 4] == 1) {
                                if (data[offset + 5] == 0) {
                                    CanbusFactory.sendParam(115, 5);
                                    return;
                                } else {
                                    CanbusFactory.sendParam(115, 6);
                                    return;
                                }
                            } else {
                                return;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            // Type 32 is a key frame: byte 2 is the key code and byte 3 its state. Most keys act
            // on state 0. State 2 is a repeat used to detect long presses, and state 1 clears the
            // repeat count for keys 3 and 4.
            case 32:
                if (length < 4) {
                    return;
                }
                this.reverseFlag = data[offset + 3];
                switch (data[offset + 2]) {
                    // Labels -16 and -15 are the key bytes 240 and 241 read as signed. Their state
                    // byte is passed on unsigned, and only while enabled.
                    case -16:
                        if (CanBusState.isEnabled()) {
                            CanbusKeys.onKnobLeft(data[offset + 3] & 255);
                            return;
                        }
                        return;
                    case -15:
                        if (CanBusState.isEnabled()) {
                            CanbusKeys.onKnobRight(data[offset + 3] & 255);
                            return;
                        }
                        return;
                    case 3:
                        // On state 0 the action depends on the current app id. For app 11, a press
                        // with fewer than 4 repeats steps levelStep up with wrap, so 4 sends 5 and
                        // 10 sends 1.
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 9, 0, 0);
                                return;
                            } else if (DataState.currentAppId == 2) {
                                BtState.btListener.onKey(1);
                                return;
                            } else if (DataState.currentAppId == 11) {
                                if (this.pressCount < 4) {
                                    if (this.levelStep == 10) {
                                        sendPacket(198, 177, this.sourceMode + 1, 1, 0);
                                    } else {
                                        sendPacket(198, 177, this.sourceMode + 1, this.levelStep + 1, 0);
                                    }
                                }
                                // Cleared only in this app-11 branch; for other apps a state-1
                                // frame clears the count.
                                this.pressCount = 0;
                                return;
                            } else {
                                MainControl.next();
                                return;
                            }
                        } else if (data[offset + 3] == 1) {
                            this.pressCount = 0;
                            return;
                        } else if (data[offset + 3] == 2) {
                            // Counts repeats. The command goes out only when the count is exactly
                            // 4, so a longer hold sends it once.
                            this.pressCount++;
                            if (DataState.currentAppId == 11 && this.pressCount == 4) {
                                Log.d("gdy", "radio  sendCmd   ******");
                                sendPacket(198, 177, this.sourceMode + 1, 33, 0);
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case 4:
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 8, 0, 0);
                                return;
                            } else if (DataState.currentAppId == 11) {
                                // Mirrors key 3: a short press steps levelStep down with wrap, so
                                // 5 sends 4 and 1 sends 10. Four repeats send command 32 instead
                                // of 33.
                                if (this.pressCount < 4) {
                                    if (this.levelStep == 1) {
                                        sendPacket(198, 177, this.sourceMode + 1, 10, 0);
                                    } else {
                                        sendPacket(198, 177, this.sourceMode + 1, this.levelStep - 1, 0);
                                    }
                                }
                                this.pressCount = 0;
                                return;
                            } else if (DataState.currentAppId == 2) {
                                BtState.btListener.onKey(0);
                                return;
                            } else {
                                MainControl.previous();
                                return;
                            }
                        } else if (data[offset + 3] == 1) {
                            this.pressCount = 0;
                            return;
                        } else if (data[offset + 3] == 2) {
                            this.pressCount++;
                            if (DataState.currentAppId == 11 && this.pressCount == 4) {
                                sendPacket(198, 177, this.sourceMode + 1, 32, 0);
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    // Keys 14 to 18 act only on state 0 and keep no repeat count.
                    case 14:
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 10, 0, 0);
                            } else if (DataState.currentAppId == 11) {
                                // modeFlag from the last status frame decides the command: 1 sends
                                // 35 with argument 1, and 0 sends 32.
                                if (this.modeFlag == 1) {
                                    sendPacket(198, 177, this.sourceMode + 1, 35, 1);
                                } else {
                                    sendPacket(198, 177, this.sourceMode + 1, 32, 0);
                                }
                            } else {
                                MainControl.previous();
                            }
                        }
                        return;
                    case 15:
                        // Mirrors key 14, with argument 0 and command 33.
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 11, 0, 0);
                            } else if (DataState.currentAppId == 11) {
                                if (this.modeFlag == 1) {
                                    sendPacket(198, 177, this.sourceMode + 1, 35, 0);
                                } else {
                                    sendPacket(198, 177, this.sourceMode + 1, 33, 0);
                                }
                            } else {
                                MainControl.next();
                            }
                        }
                        return;
                    case 16:
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 25, 0, 0);
                            } else if (DataState.currentAppId == 11) {
                                sendPacket(198, 177, this.sourceMode + 1, 35, 1);
                            } else {
                                MainControl.seekBackward();
                            }
                        }
                        return;
                    case 17:
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 26, 0, 0);
                            } else if (DataState.currentAppId == 11) {
                                sendPacket(198, 177, this.sourceMode + 1, 35, 0);
                            } else {
                                MainControl.seekForward();
                            }
                        }
                        return;
                    // Steps levelStep up with the same wrap as key 3, but on every state-0 frame,
                    // since no repeat count is kept for this key.
                    case 18:
                        if (data[offset + 3] == 0) {
                            if (DataState.currentAppId == 12) {
                                sendPacket(198, 161, 12, 0, 0);
                            } else if (DataState.currentAppId == 11) {
                                if (this.levelStep == 10) {
                                    sendPacket(198, 177, this.sourceMode + 1, 1, 0);
                                } else {
                                    sendPacket(198, 177, this.sourceMode + 1, 1 + this.levelStep, 0);
                                }
                            } else {
                                MainControl.switchBand();
                            }
                        }
                        return;
                    // Acts on every frame of this key, whatever its state; only the second
                    // argument follows the state.
                    case 72:
                        if (CanBusState.isEnabled()) {
                            if (this.reverseFlag != 0) {
                                CanbusKeys.sendKey(29, 0);
                                return;
                            } else {
                                CanbusKeys.sendKey(29, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    case 73:
                        // Keys 73 to 76 act only while enabled and on state 0. Apps 12 and 13 get
                        // a two-byte frame sent directly, and other apps get a MainControl call.
                        if (CanBusState.isEnabled() && (data[offset + 3] & 255) == 0) {
                            if (DataState.currentAppId == 12 || DataState.currentAppId == 13) {
                                CanSender.send(227, 198, 2, 161, 25);
                                return;
                            } else {
                                MainControl.seekBackward();
                                return;
                            }
                        } else {
                            return;
                        }
                    case 74:
                        if (CanBusState.isEnabled() && (data[offset + 3] & 255) == 0) {
                            if (DataState.currentAppId == 12 || DataState.currentAppId == 13) {
                                CanSender.send(227, 198, 2, 161, 26);
                                return;
                            } else {
                                MainControl.seekForward();
                                return;
                            }
                        } else {
                            return;
                        }
                    case 75:
                        if (CanBusState.isEnabled() && (data[offset + 3] & 255) == 0) {
                            if (DataState.currentAppId == 12 || DataState.currentAppId == 13) {
                                CanSender.send(227, 198, 2, 161, 10);
                                return;
                            } else {
                                MainControl.seekBackward();
                                return;
                            }
                        } else {
                            return;
                        }
                    case 76:
                        if (CanBusState.isEnabled() && (data[offset + 3] & 255) == 0) {
                            if (DataState.currentAppId == 12 || DataState.currentAppId == 13) {
                                CanSender.send(227, 198, 2, 161, 11);
                                return;
                            } else {
                                MainControl.next();
                                return;
                            }
                        } else {
                            return;
                        }
                    case 82:
                        if (CanBusState.isEnabled()) {
                            if (DataState.currentAppId == 12) {
                                CanSender.send(227, 198, 2, 161, 9);
                                return;
                            } else if (this.reverseFlag != 0) {
                                CanbusKeys.sendKey(3, 0);
                                return;
                            } else {
                                CanbusKeys.sendKey(3, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    case 83:
                        if (CanBusState.isEnabled()) {
                            if (DataState.currentAppId == 12) {
                                // In app 12, key 83 sends its frame only on state 0, whereas key
                                // 82 above sends on every frame.
                                if (this.reverseFlag == 0) {
                                    CanSender.send(227, 198, 2, 161, 9);
                                }
                                return;
                            } else if (this.reverseFlag != 0) {
                                CanbusKeys.sendKey(4, 0);
                                return;
                            } else {
                                CanbusKeys.sendKey(4, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    case 86:
                        // In app 11 this acts on every frame of the key, whatever the state byte.
                        // sideFlag comes from the last type-85 frame.
                        if (DataState.currentAppId == 11) {
                            if (this.sideFlag == 1) {
                                sendPacket(198, 178, 5, 0, 0);
                                return;
                            } else {
                                sendPacket(198, 178, 5, 1, 0);
                                return;
                            }
                        } else {
                            return;
                        }
                    case 87:
                        // Keys 87 and 92 to 95 act only on state 0, and only while the top package
                        // equals one fixed package name.
                        if (data[offset + 3] == 0 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendPacket(198, 161, 6, 0, 0);
                            return;
                        }
                        return;
                    case 92:
                        if (data[offset + 3] == 0 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendPacket(198, 161, 28, 0, 0);
                            return;
                        }
                        return;
                    case 93:
                        if (data[offset + 3] == 0 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendPacket(198, 161, 29, 0, 0);
                            return;
                        }
                        return;
                    case 94:
                        if (data[offset + 3] == 0 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendPacket(198, 161, 30, 0, 0);
                            return;
                        }
                        return;
                    case 95:
                        if (data[offset + 3] == 0 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendPacket(198, 161, 31, 0, 0);
                            return;
                        }
                        return;
                    default:
                        // Key codes not matched above fall to this second switch, where keys 32 to
                        // 41 share one preset handler.
                        switch (data[offset + 2]) {
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                            case 40:
                            case 41:
                                // Short press selects a preset, a long press (five repeats) sends the store command
                                if (data[offset + 3] == 0) {
                                    // A short press passes the key code minus 32, so keys 32 to 41
                                    // become indexes 0 to 9. The count and the lock are cleared on
                                    // every state-0 frame.
                                    if (this.focusCount < 5 && !this.focusLocked) {
                                        handleKeyPress((data[offset + 2] & 255) - 32);
                                    }
                                    this.focusCount = 0;
                                    this.focusLocked = false;
                                    return;
                                } else if (data[offset + 3] == 2) {
                                    this.focusCount++;
                                    Log.d("focus", "count:" + this.focusCount);
                                    // On the fifth repeat, the store command key + 16 is sent
                                    // once, so key 35 sends 51. With six repeats, the sixth sends
                                    // nothing and the release selects nothing.
                                    if (this.focusCount >= 5 && !this.focusLocked) {
                                        this.focusLocked = true;
                                        sendPacket(198, 161, (data[offset + 2] & 255) + 16, 0, 0);
                                        return;
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            case 42:
                                // In app 2, key 42 goes to the Bluetooth listener as key 13; in
                                // apps 12 and 13 it sends command 23. Both act only on state 0,
                                // and key 43 does the same with 14 and 24.
                                int temp3 = DataState.currentAppId;
                                if (temp3 == 2) {
                                    if (data[offset + 3] == 0) {
                                        BtState.btListener.onKey(13);
                                        return;
                                    }
                                    return;
                                } else if ((temp3 == 12 || temp3 == 13) && data[offset + 3] == 0) {
                                    sendPacket(198, 161, 23, 0, 0);
                                    return;
                                } else {
                                    return;
                                }
                            case 43:
                                int temp4 = DataState.currentAppId;
                                if (temp4 == 2) {
                                    if (data[offset + 3] == 0) {
                                        BtState.btListener.onKey(14);
                                        return;
                                    }
                                    return;
                                } else if ((temp4 == 12 || temp4 == 13) && data[offset + 3] == 0) {
                                    sendPacket(198, 161, 24, 0, 0);
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                // A third switch handles keys 52 to 57, each only on state 0.
                                switch (data[offset + 2]) {
                                    case 52:
                                        if (data[offset + 3] == 0) {
                                            AppLauncher.launchStartupApp();
                                            return;
                                        }
                                        return;
                                    case 53:
                                        if (data[offset + 3] == 0) {
                                            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 120, null, null, null);
                                            return;
                                        }
                                        return;
                                    case 54:
                                        if (data[offset + 3] == 0) {
                                            // Key 54 starts an activity by intent and then sends
                                            // command 27; key 57 does the same with command 3.
                                            AppLauncher.startActivityByIntent("com.valdetra.canbus.sync");
                                            sendPacket(198, 161, 27, 0, 0);
                                            return;
                                        }
                                        return;
                                    case 55:
                                        if (data[offset + 3] == 0) {
                                            SystemController.pauseNavigation();
                                            return;
                                        }
                                        return;
                                    case 56:
                                        if (data[offset + 3] == 0) {
                                            MainControl.playPause();
                                            return;
                                        }
                                        return;
                                    case 57:
                                        if (data[offset + 3] == 0) {
                                            AppLauncher.startActivityByIntent("com.valdetra.canbus.sync");
                                            sendPacket(198, 161, 3, 0, 0);
                                            return;
                                        }
                                        return;
                                    default:
                                        // Other keys are translated through keyMap; a release repeats the last mapped key
                                        if (CanBusState.isEnabled()) {
                                            // While enabled, searches keyMap front to back, so the
                                            // first pair with a matching car code wins. For
                                            // example, code 6 with a nonzero state finds index 4
                                            // and sends key 12 with 0, and a later state-0 frame
                                            // sends key 12 with 1.
                                            this.lastKey = data[offset + 2] & 255;
                                            int index2 = 0;
                                            while (index2 < this.keyMap.length) {
                                                if (this.lastKey == this.keyMap[index2][0]) {
                                                    if (this.lastKey != 0) {
                                                        this.zIndex = index2;
                                                    }
                                                    break;
                                                }
                                                index2++;
                                            }
                                            if ((data[offset + 3] & 255) != 0) {
                                                if (index2 < this.keyMap.length) {
                                                    CanbusKeys.sendKey(this.keyMap[index2][1], 0);
                                                }
                                            } else if (index2 <= this.keyMap.length) {
                                                CanbusKeys.sendKey(this.keyMap[this.zIndex][1], 1);
                                            }
                                        }
                                        return;
                                }
                        }
                }
            // Type 33 reports flags, two seat temperatures and the outside temperature. Bits 7, 6,
            // 5, 3, 2 and 1 of byte 2 go to params 10 to 15 in that order, and bits 4 and 0 are
            // not sent.
            case 33:
                if (length < 8) {
                    return;
                }
                CanbusFactory.sendParam(10, (data[offset + 2] & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(11, (data[offset + 2] & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(12, (data[offset + 2] & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (data[offset + 2] & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(14, (data[offset + 2] & 4) == 0 ? 0 : 1);
                CanbusFactory.sendParam(15, (data[offset + 2] & 2) == 0 ? 0 : 1);
                CanbusFactory.sendParam(18, (data[offset + 3] & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(19, (data[offset + 3] & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(20, (data[offset + 3] & 32) == 0 ? 0 : 1);
                // Low nibble of byte 3, capped at 7. For 0x2C the nibble 12 is sent as 7, while
                // bit 5 sends 1 for param 20.
                int temp5 = 15 & data[offset + 3];
                if (temp5 > 7) {
                    temp5 = 7;
                }
                CanbusFactory.sendParam(21, temp5);
                byte maindriver = data[offset + 4];
                byte copilot = data[offset + 5];
                // A boolean system property swaps which byte feeds param 27 and which feeds param
                // 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    maindriver = data[offset + 5];
                    copilot = data[offset + 4];
                }
                // 0 and 127 send the fixed markers 1048576 and 1048577. Values 31 to 59 are scaled
                // by bit 6 of byte 6: when set, the result is v*9/10+32, so 44 gives 71; when
                // clear, it is v*5, so 44 gives 220. Any other value sends nothing for this param.
                if (maindriver == 0) {
                    CanbusFactory.sendParam(27, 1048576);
                } else if (maindriver == Byte.MAX_VALUE) {
                    CanbusFactory.sendParam(27, 1048577);
                } else if (maindriver >= 31 && maindriver <= 59) {
                    if ((data[offset + 6] & 64) != 0) {
                        CanbusFactory.sendParam(27, ((maindriver * 9) / 10) + 32);
                    } else {
                        CanbusFactory.sendParam(27, maindriver * 5);
                    }
                }
                // Applies the same rules to the second temperature byte and param 28.
                if (copilot == 0) {
                    CanbusFactory.sendParam(28, 1048576);
                } else if (copilot == Byte.MAX_VALUE) {
                    CanbusFactory.sendParam(28, 1048577);
                } else if (copilot >= 31 && copilot <= 59) {
                    if ((data[offset + 6] & 64) != 0) {
                        CanbusFactory.sendParam(28, ((copilot * 9) / 10) + 32);
                    } else {
                        CanbusFactory.sendParam(28, copilot * 5);
                    }
                }
                CanbusFactory.sendParam(53, (data[offset + 6] & 4) == 0 ? 0 : 1);
                // Also reports bit 6 of byte 6 alone as param 37; this is the same bit that picked
                // the scaling above.
                CanbusFactory.sendParam(37, (data[offset + 6] & 64) == 0 ? 0 : 1);
                if (CanBusState.isEnabled()) {
                    // Signed outside temperature, scaled by 10 and offset by 1000
                    byte sign = data[offset + 7];
                    // Byte 7 is signed. A negative value other than -128 gives 1000 minus ten
                    // times its magnitude, so 0xFB (-5) gives 950. Zero, positive values and 0x80
                    // give 1000 plus ten times the unsigned value, so 25 gives 1250 and 0x80 gives
                    // 2280.
                    int temp6 = sign & 255;
                    if (temp6 != 128 && (sign & 128) != 0) {
                        MainControl.setOutdoorTemp(1000 - ((~temp6 + 1) & 255) * 10);
                    } else {
                        MainControl.setOutdoorTemp(temp6 * 10 + 1000);
                    }
                }
                return;
            case 34:
                if (length < 6) {
                    return;
                }
                // Bytes 2 to 5 are front left, front right, rear left and rear right. Each is
                // taken unsigned and converted by CommandPackets.toTireValue, and nothing is sent
                // while disabled.
                if (CanBusState.isEnabled()) {
                    MainControl.setTirePressureFrontLeft(CommandPackets.toTireValue(data[offset + 2] & 255));
                    MainControl.setTirePressureFrontRight(CommandPackets.toTireValue(data[offset + 3] & 255));
                    MainControl.setTirePressureRearLeft(CommandPackets.toTireValue(data[offset + 4] & 255));
                    MainControl.setTirePressureRearRight(CommandPackets.toTireValue(data[offset + 5] & 255));
                    return;
                }
                return;
            case 35:
                if (length < 6) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    // Same byte order as the type-34 pressures, here fed to the tire temperature
                    // setters.
                    MainControl.setTireTempFrontLeft(CommandPackets.toTireValue(data[offset + 2] & 255));
                    MainControl.setTireTempFrontRight(CommandPackets.toTireValue(data[offset + 3] & 255));
                    MainControl.setTireTempRearLeft(CommandPackets.toTireValue(data[offset + 4] & 255));
                    MainControl.setTireTempRearRight(CommandPackets.toTireValue(data[offset + 5] & 255));
                    return;
                }
                return;
            case 36:
                if (length < 8) {
                    return;
                }
                // Byte 4 packs six fields: bit 7, a three-bit value in bits 4 to 6 (0 to 7), and
                // single bits 3, 2, 1 and 0. Byte 5 supplies two more bits and byte 7 its two low
                // bits; byte 6 is not read.
                CanbusFactory.sendParam(125, (data[offset + 4] >> 7) & 1);
                CanbusFactory.sendParam(126, (data[offset + 4] >> 4) & 7);
                CanbusFactory.sendParam(123, (data[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(122, (data[offset + 4] >> 2) & 1);
                CanbusFactory.sendParam(127, (data[offset + 4] >> 1) & 1);
                CanbusFactory.sendParam(121, (data[offset + 4] >> 0) & 1);
                CanbusFactory.sendParam(124, (data[offset + 5] >> 7) & 1);
                // Bit 6 of byte 5 goes straight to the widget slots as id 129, rather than through
                // CanbusFactory.sendParam.
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 129, new int[]{(data[offset + 5] >> 6) & 1});
                CanbusFactory.sendParam(130, (data[offset + 7] >> 0) & 1);
                CanbusFactory.sendParam(128, (data[offset + 7] >> 1) & 1);
                return;
            case 40:
                if (length < 4) {
                    return;
                }
                // Only sub-type 1 is handled; its byte 3 is sent unsigned as param 104.
                if (data[offset + 2] == 1) {
                    CanbusFactory.sendParam(104, data[offset + 3] & 255);
                }
                return;
            case 42:
                // Byte offset+17 is the last one read, hence the minimum of 18.
                if (length < 18) {
                    return;
                }
                // Each changed bit is reported as {byte index, bit index} or {byte index, -1} when cleared
                int temp107 = (data[offset + 2] >> 1) & 1;
                // Each tracked bit is compared with bitState and dispatched only when it changes:
                // a set bit sends its bit index and a cleared bit sends -1. If byte 3 goes from
                // 0x00 to 0x05, two dispatches follow, {1, 0} and {1, 2}. An unchanged frame sends
                // nothing.
                if (this.bitState[0][1] != temp107) {
                    this.bitState[0][1] = temp107;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp107 == 0 ? -1 : 1});
                }
                int temp108 = (data[offset + 2] >> 2) & 1;
                if (this.bitState[0][2] != temp108) {
                    this.bitState[0][2] = temp108;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp108 == 0 ? -1 : 2});
                }
                int temp109 = (data[offset + 2] >> 3) & 1;
                if (this.bitState[0][3] != temp109) {
                    this.bitState[0][3] = temp109;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp109 == 0 ? -1 : 3});
                }
                int temp110 = (data[offset + 2] >> 4) & 1;
                if (this.bitState[0][4] != temp110) {
                    this.bitState[0][4] = temp110;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp110 == 0 ? -1 : 4});
                }
                int temp111 = (data[offset + 2] >> 5) & 1;
                if (this.bitState[0][5] != temp111) {
                    this.bitState[0][5] = temp111;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp111 == 0 ? -1 : 5});
                }
                int temp112 = (data[offset + 2] >> 6) & 1;
                if (this.bitState[0][6] != temp112) {
                    this.bitState[0][6] = temp112;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp112 == 0 ? -1 : 6});
                }
                int temp113 = (data[offset + 2] >> 7) & 1;
                if (this.bitState[0][7] != temp113) {
                    this.bitState[0][7] = temp113;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{0, temp113 == 0 ? -1 : 7});
                }
                // The signed byte is shifted at most 7 places and masked to 1, so sign extension
                // does not change any bit read.
                int right3 = data[offset + 3];
                int temp114 = right3 & 1;
                if (this.bitState[1][0] != temp114) {
                    this.bitState[1][0] = temp114;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp114 == 0 ? -1 : 0});
                }
                int temp115 = (right3 >> 1) & 1;
                if (this.bitState[1][1] != temp115) {
                    this.bitState[1][1] = temp115;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp115 == 0 ? -1 : 1});
                }
                int temp116 = (right3 >> 2) & 1;
                if (this.bitState[1][2] != temp116) {
                    this.bitState[1][2] = temp116;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp116 == 0 ? -1 : 2});
                }
                int temp117 = (right3 >> 3) & 1;
                if (this.bitState[1][3] != temp117) {
                    this.bitState[1][3] = temp117;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp117 == 0 ? -1 : 3});
                }
                int temp118 = (right3 >> 4) & 1;
                if (this.bitState[1][4] != temp118) {
                    this.bitState[1][4] = temp118;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp118 == 0 ? -1 : 4});
                }
                int temp119 = (right3 >> 5) & 1;
                if (this.bitState[1][5] != temp119) {
                    this.bitState[1][5] = temp119;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp119 == 0 ? -1 : 5});
                }
                int temp120 = (right3 >> 6) & 1;
                if (this.bitState[1][6] != temp120) {
                    this.bitState[1][6] = temp120;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{1, temp120 == 0 ? -1 : 6});
                }
                int left3 = data[offset + 4];
                int temp121 = left3 & 1;
                if (this.bitState[2][0] != temp121) {
                    this.bitState[2][0] = temp121;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp121 == 0 ? -1 : 0});
                }
                int temp122 = (left3 >> 1) & 1;
                if (this.bitState[2][1] != temp122) {
                    this.bitState[2][1] = temp122;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp122 == 0 ? -1 : 1});
                }
                int temp123 = (left3 >> 2) & 1;
                if (this.bitState[2][2] != temp123) {
                    this.bitState[2][2] = temp123;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp123 == 0 ? -1 : 2});
                }
                int temp124 = (left3 >> 3) & 1;
                if (this.bitState[2][3] != temp124) {
                    this.bitState[2][3] = temp124;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp124 == 0 ? -1 : 3});
                }
                int temp125 = (left3 >> 4) & 1;
                if (this.bitState[2][4] != temp125) {
                    this.bitState[2][4] = temp125;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp125 == 0 ? -1 : 4});
                }
                int temp126 = (left3 >> 5) & 1;
                if (this.bitState[2][5] != temp126) {
                    this.bitState[2][5] = temp126;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp126 == 0 ? -1 : 5});
                }
                int temp127 = (left3 >> 7) & 1;
                if (this.bitState[2][7] != temp127) {
                    this.bitState[2][7] = temp127;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{2, temp127 == 0 ? -1 : 7});
                }
                int volume3 = data[offset + 5];
                int temp128 = volume3 & 1;
                if (this.bitState[3][0] != temp128) {
                    this.bitState[3][0] = temp128;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp128 == 0 ? -1 : 0});
                }
                int temp129 = (volume3 >> 1) & 1;
                if (this.bitState[3][1] != temp129) {
                    this.bitState[3][1] = temp129;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp129 == 0 ? -1 : 1});
                }
                int temp130 = (volume3 >> 2) & 1;
                if (this.bitState[3][2] != temp130) {
                    this.bitState[3][2] = temp130;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp130 == 0 ? -1 : 2});
                }
                int temp131 = (volume3 >> 3) & 1;
                if (this.bitState[3][3] != temp131) {
                    this.bitState[3][3] = temp131;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp131 == 0 ? -1 : 3});
                }
                int temp132 = (volume3 >> 4) & 1;
                if (this.bitState[3][4] != temp132) {
                    this.bitState[3][4] = temp132;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp132 == 0 ? -1 : 4});
                }
                int temp133 = (volume3 >> 5) & 1;
                if (this.bitState[3][5] != temp133) {
                    this.bitState[3][5] = temp133;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp133 == 0 ? -1 : 5});
                }
                int temp134 = (volume3 >> 6) & 1;
                if (this.bitState[3][6] != temp134) {
                    this.bitState[3][6] = temp134;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp134 == 0 ? -1 : 6});
                }
                int temp135 = (volume3 >> 7) & 1;
                if (this.bitState[3][7] != temp135) {
                    this.bitState[3][7] = temp135;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{3, temp135 == 0 ? -1 : 7});
                }
                int volName2 = data[offset + 6];
                int temp136 = volName2 & 1;
                if (this.bitState[4][0] != temp136) {
                    this.bitState[4][0] = temp136;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp136 == 0 ? -1 : 0});
                }
                int temp137 = (volName2 >> 1) & 1;
                if (this.bitState[4][1] != temp137) {
                    this.bitState[4][1] = temp137;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp137 == 0 ? -1 : 1});
                }
                int temp138 = (volName2 >> 2) & 1;
                if (this.bitState[4][2] != temp138) {
                    this.bitState[4][2] = temp138;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp138 == 0 ? -1 : 2});
                }
                int temp139 = (volName2 >> 3) & 1;
                if (this.bitState[4][3] != temp139) {
                    this.bitState[4][3] = temp139;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp139 == 0 ? -1 : 3});
                }
                int temp140 = (volName2 >> 4) & 1;
                if (this.bitState[4][4] != temp140) {
                    this.bitState[4][4] = temp140;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp140 == 0 ? -1 : 4});
                }
                int temp141 = (volName2 >> 5) & 1;
                if (this.bitState[4][5] != temp141) {
                    this.bitState[4][5] = temp141;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp141 == 0 ? -1 : 5});
                }
                int temp142 = (volName2 >> 6) & 1;
                if (this.bitState[4][6] != temp142) {
                    this.bitState[4][6] = temp142;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp142 == 0 ? -1 : 6});
                }
                int temp143 = (volName2 >> 7) & 1;
                if (this.bitState[4][7] != temp143) {
                    this.bitState[4][7] = temp143;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{4, temp143 == 0 ? -1 : 7});
                }
                int pm2 = data[offset + 7];
                int temp144 = pm2 & 1;
                if (this.bitState[5][0] != temp144) {
                    this.bitState[5][0] = temp144;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp144 == 0 ? -1 : 0});
                }
                int temp145 = (pm2 >> 1) & 1;
                if (this.bitState[5][1] != temp145) {
                    this.bitState[5][1] = temp145;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp145 == 0 ? -1 : 1});
                }
                int temp146 = (pm2 >> 2) & 1;
                if (this.bitState[5][2] != temp146) {
                    this.bitState[5][2] = temp146;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp146 == 0 ? -1 : 2});
                }
                int temp147 = (pm2 >> 3) & 1;
                if (this.bitState[5][3] != temp147) {
                    this.bitState[5][3] = temp147;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp147 == 0 ? -1 : 3});
                }
                int temp148 = (pm2 >> 4) & 1;
                if (this.bitState[5][4] != temp148) {
                    this.bitState[5][4] = temp148;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp148 == 0 ? -1 : 4});
                }
                int temp149 = (pm2 >> 5) & 1;
                if (this.bitState[5][5] != temp149) {
                    this.bitState[5][5] = temp149;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp149 == 0 ? -1 : 5});
                }
                int temp150 = (pm2 >> 6) & 1;
                if (this.bitState[5][6] != temp150) {
                    this.bitState[5][6] = temp150;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp150 == 0 ? -1 : 6});
                }
                int temp151 = (pm2 >> 7) & 1;
                if (this.bitState[5][7] != temp151) {
                    this.bitState[5][7] = temp151;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{5, temp151 == 0 ? -1 : 7});
                }
                int buttons2 = data[offset + 8];
                int temp152 = buttons2 & 1;
                if (this.bitState[6][0] != temp152) {
                    this.bitState[6][0] = temp152;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp152 == 0 ? -1 : 0});
                }
                int temp153 = (buttons2 >> 1) & 1;
                if (this.bitState[6][1] != temp153) {
                    this.bitState[6][1] = temp153;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp153 == 0 ? -1 : 1});
                }
                int temp154 = (buttons2 >> 2) & 1;
                if (this.bitState[6][2] != temp154) {
                    this.bitState[6][2] = temp154;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp154 == 0 ? -1 : 2});
                }
                int temp155 = (buttons2 >> 3) & 1;
                if (this.bitState[6][3] != temp155) {
                    this.bitState[6][3] = temp155;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp155 == 0 ? -1 : 3});
                }
                int temp156 = (buttons2 >> 4) & 1;
                if (this.bitState[6][4] != temp156) {
                    this.bitState[6][4] = temp156;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp156 == 0 ? -1 : 4});
                }
                int temp157 = (buttons2 >> 5) & 1;
                if (this.bitState[6][5] != temp157) {
                    this.bitState[6][5] = temp157;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp157 == 0 ? -1 : 5});
                }
                int temp158 = (buttons2 >> 6) & 1;
                if (this.bitState[6][6] != temp158) {
                    this.bitState[6][6] = temp158;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp158 == 0 ? -1 : 6});
                }
                int temp159 = (buttons2 >> 7) & 1;
                if (this.bitState[6][7] != temp159) {
                    this.bitState[6][7] = temp159;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{6, temp159 == 0 ? -1 : 7});
                }
                int others2 = data[offset + 9];
                int temp160 = others2 & 1;
                if (this.bitState[7][0] != temp160) {
                    this.bitState[7][0] = temp160;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp160 == 0 ? -1 : 0});
                }
                int temp161 = (others2 >> 1) & 1;
                if (this.bitState[7][1] != temp161) {
                    this.bitState[7][1] = temp161;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp161 == 0 ? -1 : 1});
                }
                int temp162 = (others2 >> 2) & 1;
                if (this.bitState[7][2] != temp162) {
                    this.bitState[7][2] = temp162;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp162 == 0 ? -1 : 2});
                }
                int temp163 = (others2 >> 3) & 1;
                if (this.bitState[7][3] != temp163) {
                    this.bitState[7][3] = temp163;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp163 == 0 ? -1 : 3});
                }
                int temp164 = (others2 >> 4) & 1;
                if (this.bitState[7][4] != temp164) {
                    this.bitState[7][4] = temp164;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp164 == 0 ? -1 : 4});
                }
                int temp165 = (others2 >> 5) & 1;
                if (this.bitState[7][5] != temp165) {
                    this.bitState[7][5] = temp165;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp165 == 0 ? -1 : 5});
                }
                int temp166 = (others2 >> 6) & 1;
                if (this.bitState[7][6] != temp166) {
                    this.bitState[7][6] = temp166;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp166 == 0 ? -1 : 6});
                }
                int temp167 = (others2 >> 7) & 1;
                if (this.bitState[7][7] != temp167) {
                    this.bitState[7][7] = temp167;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{7, temp167 == 0 ? -1 : 7});
                }
                int someA2 = data[offset + 10];
                int temp168 = someA2 & 1;
                if (this.bitState[8][0] != temp168) {
                    this.bitState[8][0] = temp168;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp168 == 0 ? -1 : 0});
                }
                int temp169 = (someA2 >> 1) & 1;
                if (this.bitState[8][1] != temp169) {
                    this.bitState[8][1] = temp169;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp169 == 0 ? -1 : 1});
                }
                int temp170 = (someA2 >> 2) & 1;
                if (this.bitState[8][2] != temp170) {
                    this.bitState[8][2] = temp170;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp170 == 0 ? -1 : 2});
                }
                int temp171 = (someA2 >> 3) & 1;
                if (this.bitState[8][3] != temp171) {
                    this.bitState[8][3] = temp171;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp171 == 0 ? -1 : 3});
                }
                int temp172 = (someA2 >> 4) & 1;
                if (this.bitState[8][4] != temp172) {
                    this.bitState[8][4] = temp172;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp172 == 0 ? -1 : 4});
                }
                int temp173 = (someA2 >> 5) & 1;
                if (this.bitState[8][5] != temp173) {
                    this.bitState[8][5] = temp173;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp173 == 0 ? -1 : 5});
                }
                int temp174 = (someA2 >> 6) & 1;
                if (this.bitState[8][6] != temp174) {
                    this.bitState[8][6] = temp174;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp174 == 0 ? -1 : 6});
                }
                int temp175 = (someA2 >> 7) & 1;
                if (this.bitState[8][7] != temp175) {
                    this.bitState[8][7] = temp175;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{8, temp175 == 0 ? -1 : 7});
                }
                int someB2 = data[offset + 11];
                int temp176 = someB2 & 1;
                if (this.bitState[9][0] != temp176) {
                    this.bitState[9][0] = temp176;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{9, temp176 == 0 ? -1 : 0});
                }
                int temp177 = (someB2 >> 1) & 1;
                if (this.bitState[9][1] != temp177) {
                    this.bitState[9][1] = temp177;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{9, temp177 == 0 ? -1 : 1});
                }
                int temp178 = (someB2 >> 2) & 1;
                if (this.bitState[9][2] != temp178) {
                    this.bitState[9][2] = temp178;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{9, temp178 == 0 ? -1 : 2});
                }
                int temp179 = (someB2 >> 3) & 1;
                if (this.bitState[9][3] != temp179) {
                    this.bitState[9][3] = temp179;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{9, temp179 == 0 ? -1 : 3});
                }
                // From byte 12 onward only a few bits per byte are tracked: bit 0 of byte 12, bits
                // 0 and 1 of bytes 13 and 14, bits 6 and 7 of byte 15, bit 0 of byte 16, and bits
                // 5 and 7 of byte 17.
                int temp180 = data[offset + 12];
                int temp181 = temp180 & 1;
                if (this.bitState[10][0] != temp181) {
                    this.bitState[10][0] = temp181;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{10, temp181 == 0 ? -1 : 0});
                }
                int temp182 = data[offset + 13];
                int temp183 = temp182 & 1;
                if (this.bitState[11][0] != temp183) {
                    this.bitState[11][0] = temp183;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{11, temp183 == 0 ? -1 : 0});
                }
                int temp184 = (temp182 >> 1) & 1;
                if (this.bitState[11][1] != temp184) {
                    this.bitState[11][1] = temp184;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{11, temp184 == 0 ? -1 : 1});
                }
                int temp185 = data[offset + 14];
                int temp186 = temp185 & 1;
                if (this.bitState[12][0] != temp186) {
                    this.bitState[12][0] = temp186;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{12, temp186 == 0 ? -1 : 0});
                }
                int temp187 = (temp185 >> 1) & 1;
                if (this.bitState[12][1] != temp187) {
                    this.bitState[12][1] = temp187;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{12, temp187 == 0 ? -1 : 1});
                }
                int temp188 = data[offset + 15];
                int temp189 = (temp188 >> 6) & 1;
                if (this.bitState[13][6] != temp189) {
                    this.bitState[13][6] = temp189;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{13, temp189 == 0 ? -1 : 6});
                }
                int temp190 = (temp188 >> 7) & 1;
                if (this.bitState[13][7] != temp190) {
                    this.bitState[13][7] = temp190;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{13, temp190 == 0 ? -1 : 7});
                }
                int temp191 = data[offset + 16];
                int temp192 = temp191 & 1;
                if (this.bitState[14][0] != temp192) {
                    this.bitState[14][0] = temp192;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{14, temp192 == 0 ? -1 : 0});
                }
                int temp193 = (data[offset + 17] >> 5) & 1;
                if (this.bitState[15][5] != temp193) {
                    this.bitState[15][5] = temp193;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{15, temp193 == 0 ? -1 : 5});
                }
                int temp194 = (data[offset + 17] >> 7) & 1;
                if (this.bitState[15][7] != temp194) {
                    this.bitState[15][7] = temp194;
                    ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 111, new int[]{15, temp194 == 0 ? -1 : 7});
                }
                return;
            case 48:
                if (length < 2) {
                    return;
                }
                // Bytes from offset+2 to the end are decoded with the platform default charset. A
                // 2-byte frame gives an empty name.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 80:
                if (length < 8) {
                    return;
                }
                // Byte 5 is kept signed for the delayed check of command 5.
                this.lastValue = data[offset + 5];
                int[] values = new int[6];
                // Copies bytes 2 to 7 without masking, so bytes above 127 reach the widgets as
                // negative numbers.
                for (int values_i = 0; values_i < 6; values_i++) {
                    values[values_i] = data[offset + 2 + values_i];
                }
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 105, values);
                return;
            case 81:
                if (length < 6) {
                    return;
                }
                // Dispatches bytes 2, 4 and 5 unsigned. It then sends bytes 2 to 4 together with
                // text built from two-byte pairs starting at offset+6.
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 99, new int[]{data[offset + 2] & 255, data[offset + 4] & 255, data[offset + 5] & 255});
                try {
                    String text = "";
                    for (int i2 = offset + 6; i2 < offset + length - 1; i2 += 2) {
                        text = text + ((char) ((data[i2] << 8) | (data[i2 + 1] & 255)));
                    }
                    CanbusFactory.sendIntArrayString(100, new int[]{data[offset + 2] & 255, data[offset + 3] & 255, data[offset + 4] & 255}, text);
                    return;
                } catch (Exception e) {
                    // Any exception while building the text is printed, and the frame ends without
                    // sending id 100.
                    e.printStackTrace();
                    return;
                }
            case 82:
                if (length < 5) {
                    return;
                }
                // Hours, minutes and seconds become total seconds: bytes 1, 2, 3 give
                // (1*60+2)*60+3 = 3723. Only the hour byte is taken unsigned.
                CanbusFactory.sendParam(101, (((((data[offset + 2] & 255) * 60) + data[offset + 3]) * 60) + data[offset + 4]));
                return;
            case 83:
                if (length < 5) {
                    return;
                }
                // Byte 2 is not used. Bytes 3 and 4 give minutes*60+seconds, so 4 and 30 give 270.
                CanbusFactory.sendParam(106, (data[offset + 3] * 60) + data[offset + 4]);
                return;
            case 85:
                if (length < 8) {
                    return;
                }
                // Each type-85 frame that arrives before delayElapsed turns true posts its own
                // 4000 ms task. All of these tasks only set the flag, so the first one to run ends
                // the wait.
                if (!this.delayElapsed) {
                    MainHandler.closeVideo2().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CanbusProtocolHandler5.this.delayElapsed = true;
                        }
                    }, 4000L);
                }
                // Status 9 clears activeFlag and, further down, sends 14 as param 110. Every other
                // status sets activeFlag.
                if (data[offset + 3] == 9) {
                    this.activeFlag = false;
                } else {
                    this.activeFlag = true;
                }
                CanbusFactory.sendParam(141, (data[offset + 7] >> 5) & 1);
                // sideFlag is recorded for key 86 and also sent as param 141.
                this.sideFlag = (data[offset + 2] >> 1) & 1;
                CanbusFactory.sendParam(141, this.sideFlag);
                // Statuses 1 to 4 launch the start-up app on every such frame.
                if (data[offset + 3] < 5 && data[offset + 3] > 0) {
                    AppLauncher.launchStartupApp();
                }
                // Status 5 is acted on only after the start-up delay, sending bytes 4 and 5
                // unsigned as params 113 and 115.
                if (data[offset + 3] == 5 && this.delayElapsed) {
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 120, null, null, null);
                    CanbusFactory.sendParam(113, data[offset + 4] & 255);
                    CanbusFactory.sendParam(115, data[offset + 5] & 255);
                }
                // Statuses 6 and 7 notify the widgets with id 119, as handleSourceKey does.
                if (data[offset + 3] == 6 || data[offset + 3] == 7) {
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 119, null, null, null);
                }
                if (data[offset + 3] == 9) {
                    CanbusFactory.sendParam(110, 14);
                }
                // Stored last, so the delayed task of command 5 sees the newest status.
                this.lastStatus = data[offset + 3];
                return;
            case 120:
                if (length < 5) {
                    return;
                }
                // Passes three signed bytes unchanged as params 107 to 109.
                CanbusFactory.sendParam(107, data[offset + 2]);
                CanbusFactory.sendParam(108, data[offset + 3]);
                CanbusFactory.sendParam(109, data[offset + 4]);
                return;
            case 121:
                if (length < 3) {
                    return;
                }
                this.lastCommand = data[offset + 2];
                // Commands 1 and 4 pass savedValue2 to SoundManager.handleKeyCommand, and commands
                // 2 and 5 pass savedValue1. When the side changes, the current
                // EqState.channelCount is first saved into the slot being left. Example: with
                // count 3, command 1 fills both slots with 3 and passes 3. With count 5, command 2
                // saves 5 into savedValue2 and passes 3, and a later command 1 passes 5.
                switch (this.lastCommand) {
                    case 1:
                    case 4:
                        if (this.savedValue2 < 0) {
                            this.savedValue2 = EqState.channelCount;
                        }
                        if (this.toggleState == 0) {
                            this.savedValue1 = EqState.channelCount;
                        }
                        this.toggleState = 1;
                        SoundManager.handleKeyCommand(this.savedValue2);
                        break;
                    case 2:
                    case 5:
                        if (this.savedValue1 < 0) {
                            this.savedValue1 = EqState.channelCount;
                        }
                        if (this.toggleState == 1) {
                            this.savedValue2 = EqState.channelCount;
                        }
                        this.toggleState = 0;
                        SoundManager.handleKeyCommand(this.savedValue1);
                        break;
                    default:
                        break;
                }
                // Command 5 sends -3 at once and -4 after 3000 ms. At that point param 110 is set
                // to 14 only if lastValue is 0 and lastStatus is not 0, 6, 7 or 8. Every other
                // command, including unknown values, is sent to param 110 directly.
                if (this.lastCommand == 5) {
                    SoundManager.handleKeyCommand(-3);
                    MainHandler.closeVideo2().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CanbusProtocolHandler5.this.lastValue == 0 && CanbusProtocolHandler5.this.lastStatus != 6 && CanbusProtocolHandler5.this.lastStatus != 7 && CanbusProtocolHandler5.this.lastStatus != 8 && CanbusProtocolHandler5.this.lastStatus != 0) {
                                CanbusFactory.sendParam(110, 14);
                            }
                            SoundManager.handleKeyCommand(-4);
                        }
                    }, 3000L);
                } else {
                    CanbusFactory.sendParam(110, this.lastCommand);
                }
                // Runs for every command with the raw byte; only commands 1 and 4 act there.
                handleSourceKey(data[offset + 2]);
                return;
            default:
                return;
        }
    }

    /**
     * Acts on a preset index from keys 32 to 41 according to the current app id. Apps 8 and 9
     * receive it through MainControl.sendAppKey, and app ids not listed here get nothing.
     */
    public void handleKeyPress(int keyCode) {
        if (DataState.currentAppId != 8 && DataState.currentAppId != 9) {
            // App 4 selects item keyCode - 1, so index 0 does nothing and index 1 selects item 0.
            if (DataState.currentAppId == 4 && keyCode > 0) {
                TimeState.player.selectItem(keyCode - 1);
            } else if (DataState.currentAppId == 1 && keyCode > 0 && keyCode < 7) {
                RadioCommands.setFrequencyIndex(keyCode);
            } else if (DataState.currentAppId == 2) {
                // App 2 sends listener key keyCode + 2, from 2 for index 0 up to 11 for index 9.
                switch (keyCode) {
                    case 0:
                        BtState.btListener.onKey(2);
                        return;
                    case 1:
                        BtState.btListener.onKey(3);
                        return;
                    case 2:
                        BtState.btListener.onKey(4);
                        return;
                    case 3:
                        BtState.btListener.onKey(5);
                        return;
                    case 4:
                        BtState.btListener.onKey(6);
                        return;
                    case 5:
                        BtState.btListener.onKey(7);
                        return;
                    case 6:
                        BtState.btListener.onKey(8);
                        return;
                    case 7:
                        BtState.btListener.onKey(9);
                        return;
                    case 8:
                        BtState.btListener.onKey(10);
                        return;
                    case 9:
                        BtState.btListener.onKey(11);
                        return;
                    default:
                        return;
                }
            } else if (DataState.currentAppId == 12 || DataState.currentAppId == 13) {
                // Apps 12 and 13 send command keyCode + 13, from 13 for index 0 up to 22 for index
                // 9.
                switch (keyCode) {
                    case 0:
                        sendPacket(198, 161, 13, 0, 0);
                        return;
                    case 1:
                        sendPacket(198, 161, 14, 0, 0);
                        return;
                    case 2:
                        sendPacket(198, 161, 15, 0, 0);
                        return;
                    case 3:
                        sendPacket(198, 161, 16, 0, 0);
                        return;
                    case 4:
                        sendPacket(198, 161, 17, 0, 0);
                        return;
                    case 5:
                        sendPacket(198, 161, 18, 0, 0);
                        return;
                    case 6:
                        sendPacket(198, 161, 19, 0, 0);
                        return;
                    case 7:
                        sendPacket(198, 161, 20, 0, 0);
                        return;
                    case 8:
                        sendPacket(198, 161, 21, 0, 0);
                        return;
                    case 9:
                        sendPacket(198, 161, 22, 0, 0);
                        return;
                    default:
                        return;
                }
            }
        } else {
            MainControl.sendAppKey(37, DataState.currentAppId, 8, keyCode);
        }
    }

    /**
     * Acts only on bytes 1 and 4. It switches to app 12 unless that app is already current,
     * notifies the widgets with id 119, and sends the frame (121, 131, 0) through dispatchLocal.
     */
    public final void handleSourceKey(byte keyByte) {
        if (keyByte == 1 || keyByte == 4) {
            if (DataState.currentAppId != 12) {
                DataState.appHandler.switchApp(12);
            }
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 119, null, null, null);
            dispatchLocal(121, 131);
        }
    }

    /**
     * Builds a frame with four bytes after pid. Every value is cast to a byte, so 198 and 177 go
     * out as their low eight bits.
     */
    public final void sendPacket(int pid, int dataByte1, int dataByte2, int dataByte3, int dataByte4) {
        CanSender.send(227, (byte) pid, 4, (byte) dataByte1, (byte) dataByte2, (byte) dataByte3, (byte) dataByte4);
    }

    /**
     * Routes through sendValues code 0, which forwards the three values as a raw frame. The
     * trailing 0 supplies the third value that case's length check requires.
     */
    public final void dispatchLocal(int event1, int event2) {
        sendValues(0, new int[]{event1, event2, 0}, null, null);
    }

    /**
     * Answers a callback registration with the stored values of slot dispatchType. propertyId is
     * not used, and types outside 0 to 111 get no reply.
     */
    @Override
    public void registerCallbackWithMask(Request request, int dispatchType, int propertyId) {
        if (dispatchType >= 0 && dispatchType < 112) {
            ModuleCallbackList.sendInts(request, dispatchType, CanBusState.slotValues[dispatchType]);
        }
    }

    @Override
    public ModuleData queryState(int sourceType, int[] params, float[] fparams, String[] sparams) {
        return null;
    }
}
