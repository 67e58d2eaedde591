/*
 * Bridges a vehicle bus and the head unit in both directions. parseFrame takes incoming frames,
 * picks a case from the first byte, and turns the payload into key events, parameter updates,
 * air-control levels and light states. sendValues, sendText, the title and status packets and the
 * clock runnable build outgoing MCU packets, most of them starting with 227. onInit registers the
 * runnables on the event buses and queues and onRelease removes the same ones, so each added
 * listener needs a matching removal. syncRunnable, sendStatusPacket and titleRunnable share the
 * mode, active and title fields to send the play status only when something has changed.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.core.SystemServices;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import canregistry.ModeState;
import canregistry.SettingsEvents;
import cansensors.SensorEvents;
import canspeed.SpeedListeners;
import canstate.AirControl;
import canstate.ContextHandle;
import canstate.SourceState;
import messagesender.CommandSender;
import servicehub.CanProtocol;
import app.util.HandlerTask;
import app.util.RemovableHandler;

public class CanbusController10 extends BaseModule {

    /**
     * Row of settingTable matched by the last key press, read back when that key is released; 255
     * marks that no press is pending.
     */
    public int index;
    /**
     * Raw key id from the most recent key frame, as an unsigned value from 0 to 255.
     */
    public int state = 0;
    /**
     * Each row maps an incoming key id (column 0) to the key code passed to BusSender.sendKey
     * (column 1); for example key id 3 is sent on as code 4.
     */
    public int[][] settingTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 26}
    };
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            CanbusState.refresh();
        }
    };
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendCappedLevelAlt();
        }
    };
    public Runnable sendInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Four text lines go out under commands 112 to 115, and the last is a fixed run of
            // spaces.
            sendText((byte) 112, SourceState.sourceNameA);
            sendText((byte) 113, SourceState.sourceNameB);
            sendText((byte) 114, SourceState.sourceNameC);
            sendText((byte) 115, "            ");
        }
    };
    public Runnable syncRunnable = new Runnable() {

        @Override
        public void run() {
            // Set to 1 for mode codes 3, 4 and 5; a change in it clears the stored mode so that
            // the next sync sends again.
            int isRepeatMode;
            int cmpValue;

            // Check if mode is 5, 3, or 4
            if (ModeState.modeCode == 5 ||
                    ModeState.modeCode == 3 ||
                    ModeState.modeCode == 4) {
                isRepeatMode = 1;
            } else {
                isRepeatMode = 0;
            }

            // Map the mode code to the value compared with the last sent mode
            switch (ModeState.modeCode) {
                case 1:
                case 2:
                case 6:
                    cmpValue = 3;
                    break;
                case 3:
                    cmpValue = 2;
                    break;
                case 4:
                case 5:
                    cmpValue = 1;
                    break;
                default:
                    cmpValue = 0;
                    break;
            }

            // Initialize send flag
            int needsSend = 0;

            // Check if mode changed
            if (mode != cmpValue) {
                mode = cmpValue;
                needsSend = 1;
            }

            // Check if title changed
            if (!title.equals(ModeState.titleText)) {
                title = ModeState.titleText;
                // A null title is stored as "" and is not counted as a change, so title.equals
                // never runs on null later.
                if (title == null) {
                    title = "";
                } else {
                    needsSend = 1;
                }
            }

            // Send status if anything changed
            if (needsSend != 0) {
                // A mode value of 0 (unknown mode codes) skips the status packet even when the
                // title has changed.
                if (mode != 0) {
                    sendStatusPacket();
                }
                if (active != (isRepeatMode != 0)) {
                    active = isRepeatMode != 0;
                    // Clearing mode when the repeat state flips makes the next run see a change
                    // and send again.
                    mode = 0;
                }
            }
        }
    };

    /**
     * Last mode group sent by syncRunnable; -1 until the first sync.
     */
    public int mode = -1;
    /**
     * Whether the last synced mode code was 3, 4 or 5.
     */
    public boolean active = false;
    /**
     * Last title seen by syncRunnable; never null, because null titles are stored as "".
     */
    public String title = "";

    @Override
    public CanResult queryState(int type, int[] values, float[] floats, String[] rest) {
        // Answers no queries: every call returns null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int seq, int mask) {
        // Only slots 0 to 119 are answered, which keeps the index inside CanBusState.slotValues;
        // other sequence numbers are ignored.
        if (seq >= 0 && seq < 120) {
            CanProtocol.sendInts(buffer, seq, CanBusState.slotValues[seq]);
        }
    }

    @Override
    public void onInit() {
        // The module settings are filled in before any listener is registered.
        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.priority = 1;
        config.layer = 1;
        config.slot = 1;
        config.defaultValue = 0;
        // Every runnable registered here is removed again in onRelease, and the two lists must be
        // kept in step.
        ContextHandle.clockBus.add(CanbusState.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(timeRunnable);
        CanbusFactory.addToQueueJ(refreshRunnable);
        SpeedListeners.speedListenerD.add(resetRunnable, 1);
        SpeedListeners.speedListenerE.add(resetRunnable, 1);
        SensorEvents.sensorBus.add(refreshRunnable, 1);
        ContextHandle.phoneBus.add(refreshRunnable, 1);
        SettingsEvents.modeEvents.add(syncRunnable, 1);
        SettingsEvents.settingEvents.add(syncRunnable, 1);
        ContextHandle.keyBus.add(sendInfoRunnable, 1);
        ContextHandle.volumeBus.add(sendInfoRunnable, 1);
        ContextHandle.modeBus.add(sendInfoRunnable, 1);
    }

    @Override
    public void sendValues(int type, int[] values, float[] angles, String[] path) {
        // Types 0 and 1 each forward the first two values as bytes, under sub-commands 198 and
        // 144; arrays that are null or hold fewer than two entries are dropped.
        if (type == 0) {
            if (values == null || values.length < 2) {
                return;
            }

            CommandSender.sendMcuData(
                    227, 198, 2, (byte) values[0], (byte) values[1]
            );
            return;
        }

        if (type == 1) {
            if (values == null || values.length < 2) {
                return;
            }

            CommandSender.sendMcuData(
                    227, 144, 2, (byte) values[0], (byte) values[1]
            );
            return;
        }

        if (type == 1029) {
            if (values == null || !this.hasLength(values, 3)) {
                return;
            }

            // Screen coordinates are rescaled to a 1024 by 600 grid; for example x = 540 on a 1080
            // pixel wide screen gives 540 * 1024 / 1080 = 512.
            int scaledX = (values[1] * 1024) / SystemServices.getWidth();
            int scaledY = (values[2] * 600) / SystemServices.getHeight();

            if (values[0] == 0) {
                // The 16-bit x and y go out high byte first; values[0] of 0 ends the packet with 1
                // and values[0] of 1 ends it with 0, and other values send nothing.
                CommandSender.sendMcuData(227, 203, 5, scaledX >> 8, scaledX & 0xff, scaledY >> 8, scaledY & 0xff, 1);
                return;
            }

            if (values[0] == 1) {
                CommandSender.sendMcuData(227, 203, 5, scaledX >> 8, scaledX & 0xff, scaledY >> 8, scaledY & 0xff, 0);
            }
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int payloadOffset;
        int combined;
        int displayed;
        // Data bytes start at offset + 2, except in case 102, which starts at offset + 3.
        switch (frame[offset]) {
            case 32:
                byte keyId = frame[offset + 2];
                byte keyState = frame[offset + 3];
                // The key id is masked to 0 to 255 so it can match the table entries.
                state = keyId & 0xff;
                // Find the table row for the reported key
                int found = 0;
                while (found < settingTable.length) {
                    if (state == settingTable[found][0]) {
                        // A matching row with id 0 would leave index unchanged, but the table
                        // holds no such row.
                        if (state != 0) {
                            index = found;
                        }
                        break;
                    }
                    found++;
                }
                // Every key but id 5 is passed on through the table: action 1 sends the mapped
                // code with 0, action 0 sends the code of the row stored at the last press with 1.
                if (state != 5) {
                    int action = keyState & 0xff;
                    if (action == 1) {
                        // An unknown key id leaves found equal to the table length, so nothing is
                        // sent.
                        if (found < settingTable.length) {
                            BusSender.sendKey(settingTable[found][1], 0);
                        }
                    } else if (action == 0) {
                        int lastIndex = index;
                        if (lastIndex < settingTable.length && lastIndex != 255) {
                            BusSender.sendKey(settingTable[lastIndex][1], 1);
                        }
                        // Clearing index to 255 means a second release without a new press sends
                        // nothing.
                        index = 255;
                    }
                    break;
                }
                // Key id 5 does not use its table row: on action 1 it sends code 26 in modes 3 and
                // 5 and code 18 otherwise, each with 0 and then 1 in the same frame.
                if ((keyState & 0xff) == 1) {
                    int currentMode = ModeState.modeCode;
                    if (currentMode == 3 || currentMode == 5) {
                        BusSender.sendKey(26, 0);
                        BusSender.sendKey(26, 1);
                    } else {
                        BusSender.sendKey(18, 0);
                        BusSender.sendKey(18, 1);
                    }
                }
                break;
            case 33:
                payloadOffset = offset + 2;
                byte flags1 = frame[payloadOffset];
                byte flags2 = frame[offset + 3];
                byte sysState = frame[offset + 4];
                byte reserved = frame[offset + 5];
                byte modeBits = frame[offset + 6];
                // Each single bit of the two flag bytes is passed on as its own parameter with
                // value 0 or 1; the low nibble of the second byte is passed on whole as parameter
                // 21.
                CanbusFactory.sendParam(10, flags1 >> 7 & 1);
                CanbusFactory.sendParam(11, flags1 >> 6 & 1);
                CanbusFactory.sendParam(12, flags1 >> 5 & 1);
                CanbusFactory.sendParam(13, flags1 >> 3 & 1);
                CanbusFactory.sendParam(14, flags1 >> 2 & 1);
                CanbusFactory.sendParam(15, flags1 >> 1 & 1);
                CanbusFactory.sendParam(67, flags1 >> 0 & 1);
                CanbusFactory.sendParam(18, flags2 >> 7 & 1);
                CanbusFactory.sendParam(19, flags2 >> 6 & 1);
                CanbusFactory.sendParam(20, flags2 >> 5 & 1);
                CanbusFactory.sendParam(21, flags2 & 0xF);

                // When this system property is set, the two temperature bytes trade places before
                // being sent as parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte temp = sysState;
                    sysState = reserved;
                    reserved = temp;
                }

                CanbusFactory.sendParam(27, sysState & 0xFF);
                CanbusFactory.sendParam(28, reserved & 0xFF);
                CanbusFactory.sendParam(65, modeBits >> 7 & 1);
                CanbusFactory.sendParam(16, modeBits >> 6 & 1);
                CanbusFactory.sendParam(53, modeBits >> 3 & 1);
                CanbusFactory.sendParam(37, modeBits & 1);
                break;
            case 34:
                byte level1 = frame[offset + 2];
                byte level2 = frame[offset + 3];
                byte level3 = frame[offset + 4];
                byte level4 = frame[offset + 5];
                // Each raw byte is scaled to a level from 0 to 10 and capped at 10; for example 33
                // * 10 / 60 = 5 and 90 * 10 / 60 = 15, which is capped to 10.
                int adjustedLevel13 = (level1 & 0xFF) * 10 / 60;
                AirControl.setLevel1(adjustedLevel13 > 10 ? 10 : adjustedLevel13);
                int adjustedLevel23 = (level2 & 0xFF) * 10 / 165;
                AirControl.setLevel2(adjustedLevel23 > 10 ? 10 : adjustedLevel23);
                int adjustedLevel33 = (level3 & 0xFF) * 10 / 165;
                AirControl.setLevel3(adjustedLevel33 > 10 ? 10 : adjustedLevel33);
                int adjustedLevel43 = (level4 & 0xFF) * 10 / 60;
                AirControl.setLevel4(adjustedLevel43 > 10 ? 10 : adjustedLevel43);
                break;
            case 35:
                byte big15 = frame[offset + 2];
                byte big25 = frame[offset + 3];
                byte big35 = frame[offset + 4];
                byte big45 = frame[offset + 5];
                int val1;
                // The bytes are compared as signed values; when all four are above their
                // thresholds the active flag is cleared.
                if (big15 > 60 && big25 > 120 && big35 > 120 && big45 > 60) {
                    AirControl.setActiveFlag(0);
                } else if ((CanbusState.defaultLevelG != big15 || CanbusState.defaultLevelH != big25 || CanbusState.defaultLevelI != big35 || CanbusState.defaultLevelJ != big45) && SourceState.sourceId == 0) {
                    AirControl.setActiveFlag(1);
                    CanbusState.countdownK = 4;
                    BusSender.sendCode(CanbusState.countdownTask);
                }

                // The new bytes are stored every time, so the next frame is compared against this
                // one.
                CanbusState.defaultLevelG = big15;
                CanbusState.defaultLevelH = big25;
                CanbusState.defaultLevelI = big35;
                CanbusState.defaultLevelJ = big45;
                // Levels 5 and 8 are scaled against 60 and levels 6 and 7 against 120; for example
                // 120 * 10 / 120 = 10.
                displayed = (big15 & 255) * 10 / 60;
                AirControl.setLevel5(displayed > 10 ? 10 : displayed);
                val1 = (big25 & 255) * 10 / 120;
                AirControl.setLevel6(val1 > 10 ? 10 : val1);
                val1 = (big35 & 255) * 10 / 120;
                AirControl.setLevel7(val1 > 10 ? 10 : val1);
                val1 = (big45 & 255) * 10 / 60;
                AirControl.setLevel8(val1 > 10 ? 10 : val1);
                break;
            case 36:
                byte data = frame[offset + 2];
                // windowOrder decides whether bit 6 or bit 7 reports parameter 1; the other bit
                // goes to parameter 2.
                if (CanBusState.windowOrder == 0) {
                    CanbusFactory.sendParam(1, data >> 6 & 1);
                    CanbusFactory.sendParam(2, data >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, data >> 7 & 1);
                    CanbusFactory.sendParam(2, data >> 6 & 1);
                }

                CanbusFactory.sendParam(3, data >> 4 & 1);
                CanbusFactory.sendParam(4, data >> 5 & 1);
                CanbusFactory.sendParam(5, data >> 3 & 1);
                CanbusFactory.sendParam(0, data >> 2 & 1);
                break;
            case 39:
                payloadOffset = offset + 2;
                byte angleHigh = frame[payloadOffset];
                byte angleLow = frame[offset + 3];
                byte doorHighControl = frame[offset + 4];
                // The fourth data byte is the high byte and the third the low byte of an unsigned
                // 16-bit value.
                combined = (doorHighControl << 8 & 0xff00) | (angleLow & 0xff);
                int angleValue;
                // Signed 16-bit value offset by 1000; bit 0 of the first byte sets bit 28 of the result
                if ((combined & 0x8000) != 0) {
                    // For negative values the result is 1000 minus the magnitude, since magnitude
                    // / 10 * 10 plus magnitude % 10 equals the magnitude; for example 0xFFF6 gives
                    // magnitude 10 and a result of 990.
                    int magnitude = 65536 - combined;
                    if ((angleHigh & 1) != 1) {
                        angleValue = 1000 - magnitude / 10 * 10 - magnitude % 10;
                    } else {
                        angleValue = (1000 - magnitude) | 0x10000000;
                    }
                } else if ((angleHigh & 1) != 1) {
                    // A positive value 25 gives 25 + 1000 = 1025.
                    angleValue = combined / 10 * 10 + 1000 + combined % 10;
                } else {
                    angleValue = (combined + 1000) | 0x10000000;
                }

                AirControl.setAngleValue(angleValue);
                break;
            case 41:
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], true, 19918);
                break;
            case 48:
                payloadOffset = offset + 2;
                // All bytes after the two-byte header become the name, decoded with the platform
                // default charset.
                String name = new String(frame, payloadOffset, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
            case 64:
                // The sub-command in the third byte picks the target: sub-commands 0 and 2 carry a
                // 24-bit big-endian value, 1, 3 and 4 a 16-bit one, and 5 to 14 one unsigned byte
                // sent as parameter 105 plus the sub-command.
                switch (frame[offset + 2]) {
                    case 0:
                        CanbusFactory.sendParams(105, new int[]{
                                frame[offset + 3] << 16 & 0xff0000 |
                                        0xff00 & frame[offset + 4] << 8 |
                                        frame[offset + 5] & 0xff});
                        return;
                    case 1:
                        CanbusFactory.sendParams(106, new int[]{
                                0xff00 & frame[offset + 3] << 8 | frame[offset + 4] & 0xff});
                        return;
                    case 2:
                        CanbusFactory.sendParams(107, new int[]{
                                frame[offset + 3] << 16 & 0xff0000 |
                                        0xff00 & frame[offset + 4] << 8 |
                                        frame[offset + 5] & 0xff});
                        return;
                    case 3:
                        CanbusFactory.sendParams(108, new int[]{
                                0xff00 & frame[offset + 3] << 8 | frame[offset + 4] & 0xff});
                        return;
                    case 4:
                        CanbusFactory.sendParams(109, new int[]{
                                0xff00 & frame[offset + 3] << 8 | frame[offset + 4] & 0xff});
                        return;
                    case 5:
                        CanbusFactory.sendParam(110, frame[offset + 3] & 255);
                        return;
                    case 6:
                        CanbusFactory.sendParam(111, frame[offset + 3] & 255);
                        return;
                    case 7:
                        CanbusFactory.sendParam(112, frame[offset + 3] & 255);
                        return;
                    case 8:
                        CanbusFactory.sendParam(113, frame[offset + 3] & 255);
                        return;
                    case 9:
                        CanbusFactory.sendParam(114, frame[offset + 3] & 255);
                        return;
                    case 10:
                        CanbusFactory.sendParam(115, frame[offset + 3] & 255);
                        return;
                    case 11:
                        CanbusFactory.sendParam(116, frame[offset + 3] & 255);
                        return;
                    case 12:
                        CanbusFactory.sendParam(117, frame[offset + 3] & 255);
                        return;
                    case 13:
                        CanbusFactory.sendParam(118, frame[offset + 3] & 255);
                        return;
                    case 14:
                        CanbusFactory.sendParam(119, frame[offset + 3] & 255);
                        return;
                    default:
                        return;
                }
            case 102:
                payloadOffset = offset + 3;
                // The first four bytes are passed on as signed bytes; only the fifth is masked, to
                // its low two bits.
                byte light1 = frame[payloadOffset];
                byte light2 = frame[offset + 4];
                byte light3 = frame[offset + 5];
                byte light4 = frame[offset + 6];
                byte light5 = frame[offset + 7];
                CanbusFactory.sendParam(98,
                        light1);
                CanbusFactory.sendParam(99,
                        light2);
                CanbusFactory.sendParam(100,
                        light3);
                CanbusFactory.sendParam(101,
                        light4);
                CanbusFactory.sendParam(102,
                        3 & light5);
                break;
            case 104:
                payloadOffset = offset + 2;
                byte data5 = frame[payloadOffset];
                byte data6 = frame[offset + 3];
                // Both bytes are sent as unsigned values from 0 to 255.
                CanbusFactory.sendParam(103,
                        255 & data5);
                CanbusFactory.sendParam(104,
                        255 & data6);
                break;
            case 125:
                // Only sub-command 1 is handled; any other value in the third byte ignores the
                // frame.
                if ((frame[offset + 2] & 0xFF) == 1) {

                    int aldata1 = (int) frame[offset + 3];
                    boolean siderlightState = (aldata1 >> 3 & 1) == 1;
                    boolean dippedState = (aldata1 >> 4 & 1) == 1;
                    // Bit 3 of the next byte sets the side-light state and bit 4 the dipped-beam
                    // state; the third argument is always 0.
                    CanbusState.applyLightStates(siderlightState ? 1 : 0, dippedState ? 1 : 0, 0);
                    // The raw status byte, masked to 0 to 255, is also sent to every widget slot
                    // together with the marker 11.
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, (0xFF & frame[offset + 3])}, null, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeRunnable);
        ContextHandle.clockBus.remove(CanbusState.repeatStartTask);
        // Clearing the repeat channel has no matching step in onInit; everything else here undoes
        // an add from onInit.
        BusSender.clearChannel(CanbusState.repeatTask);
        CanbusFactory.removeFromQueueJ(refreshRunnable);
        SpeedListeners.speedListenerD.remove(resetRunnable);
        SpeedListeners.speedListenerE.remove(resetRunnable);
        SensorEvents.sensorBus.remove(refreshRunnable);
        ContextHandle.phoneBus.remove(refreshRunnable);
        SettingsEvents.modeEvents.remove(syncRunnable);
        SettingsEvents.settingEvents.remove(syncRunnable);
        ContextHandle.keyBus.remove(sendInfoRunnable);
        ContextHandle.volumeBus.remove(sendInfoRunnable);
        ContextHandle.modeBus.remove(sendInfoRunnable);
    }

    public final void sendText(byte command, String text) {
        if (text == null) {
            text = "";
        }
        // At most 10 characters are sent, each taking two bytes; for example "ABC" gives a
        // 10-entry packet with length byte 3 * 2 + 1 = 7.
        int count = text.length() > 10 ? 10 : text.length();
        int[] packet = new int[count * 2 + 4];
        packet[0] = 227;
        packet[1] = command;
        packet[2] = count * 2 + 1;
        // The 16 in the fourth entry is counted in the length byte along with the character bytes.
        packet[3] = 16;
        for (int i = 0; i < count; ++i) {
            // Each value is split into its high and low byte, so only the lower 16 bits of a code
            // point are sent.
            int codePoint = text.codePointAt(i);
            packet[i * 2 + 4] = codePoint >> 8 & 255;
            packet[i * 2 + 5] = codePoint & 255;
        }
        CommandSender.sendMcuData(packet);
    }

    public final void sendTitlePacket(String text) {
        if (text == null) {
            return;
        }
        int[] packet;
        char[] chars = text.toCharArray();
        packet = new int[chars.length + 5];
        // -29 and -54 are the signed-byte forms of 227 and 202; the length byte counts the
        // character bytes plus the two bytes 3 and 1.
        packet[0] = -29;
        packet[1] = -54;
        packet[2] = (byte) (chars.length + 2);
        packet[3] = 3;
        packet[4] = 1;
        int i = 0;
        while (i < text.length()) {
            // Each char is cut to its low 8 bits, so characters above 255 lose their high byte.
            packet[5 + i] = (byte) chars[i];
            ++i;
        }
        CommandSender.sendMcuData(packet);
    }

    public final void sendStatusPacket() {
        int[] val = new int[5];
        // -29 and -59 are the signed-byte forms of 227 and 197.
        val[0] = -29;
        val[1] = -59;
        val[2] = 2;
        val[3] = 0;

        // Mode codes with no case, and code 0, leave the last byte at 0 because new int arrays
        // start zeroed.
        switch (ModeState.modeCode) {
            case 0:
                val[4] = 0;
                break;
            case 1:
            case 2:
            case 6:
                val[4] = 16;
                break;
            case 3:
                val[4] = 18;
                break;
            case 4:
                val[4] = 17;
                break;
            case 5:
                val[4] = 20;
                break;
            default:
                break;
        }
        CommandSender.sendMcuData(val);

        // For any non-zero mode, titleRunnable is posted to run 1200 ms after the status packet,
        // after the call to postCancelable on the same handler.
        if (ModeState.modeCode != 0) {
            HandlerTask.postCancelable(RemovableHandler.getInstance(), titleRunnable);
            HandlerTask.post(RemovableHandler.getInstance(), titleRunnable, 1200L);
        }
    }

    public final Runnable titleRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the title current at run time, not when it was posted, and sendTitlePacket
            // drops a null title.
            sendTitlePacket(ModeState.titleText);
        }
    };

    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            Time localTime = new Time(Time.getCurrentTimezone());
            localTime.setToNow();
            // twelveHour is 1 when the system uses 12-hour format; it sets bit 7 of the hour byte.
            int twelveHour = DateFormat.is24HourFormat(App.getInstance()) ^ true ? 1 : 0;
            // The year goes as an offset from 2000, and the month gets 1 added because Time counts
            // months from 0; for example 14:05 on a 12-hour device sends hour byte 0x80 | 14 =
            // 142.
            CommandSender.sendMcuData(
                    227, 166, 7,
                    (byte) (localTime.year - 2000),              // YEAR
                    (byte) (localTime.month + 1),                // MONTH
                    (byte) localTime.monthDay,                   // DAY
                    (byte) ((twelveHour << 7 | localTime.hour) & 0xff), // HOUR + 12/24 FLAG
                    (byte) localTime.minute,                     // MINUTE
                    (byte) localTime.second,                     // SECONDS
                    1
            );
        }
    };
}
