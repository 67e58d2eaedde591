/*
 * Decodes framed bytes from the CAN ring buffer into air-control levels and bus parameters, and
 * sends short checksummed commands back to the MCU. onInit resets the ring buffer and queues
 * pollTask, which calls onPoll. onPoll picks the 0xFA frame reader or the 0xAA frame reader by
 * CanBusState.lastSource, and each reader validates one frame, hands a copy to parseFrame and
 * advances RingBuffer.readIndex. A four-bit mode and a one-bit mode are kept in prefs. applyModes
 * restores them on init and saveMode updates them when sendValues gets a what of 1; each is spread
 * as single bits onto parameters 40 to 44.
 */
package app.canbus;

import app.util.HexFormatter;
import app.util.MainHandler;
import app.util.PrefIntStringCache;
import app.util.ModuleCallbackList;

/**
 * Module that decodes air control and status frames from the CAN bus
 * and stores two mode settings.
 */
public class CarModes extends BaseModule {

    /**
     * Int cache keyed by modeKeyA and modeKeyB. It must be registered before applyModes reads it,
     * and it is released in onRelease.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Third byte of lastSource, taken as (lastSource >> 16) & 0xFF because the shift binds tighter
     * than the mask. 262542 is 0x4018E and gives 4, 131470 gives 2, 197006 gives 3, and 398 gives
     * 0.
     */
    public int displayMode;

    // Value of displayMode for which the canbus app package is registered
    public int expectedModeCode = 4;

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanCommands.RingBuffer.reset();
            // The poll task is queued only with the bus enabled, so no frames are read otherwise.
            CanCommands.BusSender.addToQueue(pollTask);
        }

        displayMode = CanBusState.lastSource >> 16 & 0xFF;

        // Only a displayMode of 4, which lastSource 262542 yields, registers the canbus app
        // package; every other source clears the list.
        if (displayMode == expectedModeCode) {
            settings.packages = new String[]{"com.valdetra.canbus"};
        } else {
            settings.packages = null;
        }

        // Registering prefs first lets applyModes load the stored modes instead of defaults.
        prefs.register();
        applyModes();

    }

    /**
     * Pref keys: A holds the four-bit mode written for command key 39, B holds the one-bit mode
     * written for key 40.
     */
    public int modeKeyA = 1;
    public int modeKeyB = 2;

    /**
     * Position 0..15 of cycleTask; each run advances it before sending.
     */
    public int cycleStep = 0;

    // Steps the mode bits 40..43 through all 16 combinations once a second
    public Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            // Example: going from 4 to 5 (binary 0101) sends 1, 0, 1, 0 to parameters 40..43, and
            // after 15 it wraps to 0. The task reposts itself every 1000 ms, so once posted it
            // keeps running until it is removed from the main handler.
            cycleStep = (cycleStep + 1) % 16;
            CanbusFactory.sendParam(40, cycleStep & 1);
            CanbusFactory.sendParam(41, cycleStep >> 1 & 1);
            CanbusFactory.sendParam(42, cycleStep >> 2 & 1);
            CanbusFactory.sendParam(43, cycleStep >> 3 & 1);
            MainHandler.get().postDelayed(cycleTask, 1000L);
        }
    };

    /**
     * Action 1003 maps an input of 0 to command (32, 1) and 1 to (33, 0), ignoring other values.
     * Action 1005 sends key 32 with the given value. Action 1 with two ints sends the pair as a
     * command, then lets saveMode persist it if the key is 39 or 40.
     */
    @Override
    public void sendValues(int what, int[] intValues, float[] floatValues, String[] stringValues) {
        if (what == 1003) {
            if (hasLength(intValues, 1)) {
                if (intValues[0] == 0) {
                    sendCommand(32, 1);
                } else if (intValues[0] == 1) {
                    sendCommand(33, 0);
                }
            }
        } else if (what == 1005) {
            if (hasLength(intValues, 1)) {
                sendCommand(32, intValues[0]);
            }
        } else if (what == 1 && hasLength(intValues, 2)) {
            sendCommand(intValues[0], intValues[1]);
            saveMode(intValues[0], intValues[1]);
        }
    }

    // Polls the ring buffer for incoming frames
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    /**
     * The 0xFA 0xF0 block and the switch on byte 1 are checked independently, so one frame can
     * reach both.
     */
    @Override
    public void parseFrame(byte[] value, int offset, int length) {
        // Air control levels from 0xFA 0xF0 frames
        if ((255 & value[offset + 0]) == 250 && (255 & value[offset + 1]) == 240 && CanBusState.isEnabled()) {
            // The byte layout depends on the source. For 398, byte 3 drives fan and air flow and
            // byte 4 drives rear and temperature. For 65934, byte 2 drives fan, byte 3 air flow
            // and rear, and byte 4 temperature. Other sources set nothing here.
            if (CanBusState.lastSource == 398) {
                AppContext.AirControl.setFanLevel(speedToLevel(255 & value[offset + 3]));
                AppContext.AirControl.setAirFlow(speedToLevel(255 & value[offset + 3]));
                AppContext.AirControl.setRearLevel(speedToLevel(255 & value[offset + 4]));
                AppContext.AirControl.setTempLevel(speedToLevel(255 & value[offset + 4]));
            } else if (CanBusState.lastSource == 65934) {
                AppContext.AirControl.setFanLevel(speedToLevel(255 & value[offset + 2]));
                AppContext.AirControl.setAirFlow(speedToLevel(255 & value[offset + 3]));
                AppContext.AirControl.setRearLevel(speedToLevel(255 & value[offset + 3]));
                AppContext.AirControl.setTempLevel(speedToLevel(255 & value[offset + 4]));
            }
        }

        // Command handling
        switch (value[offset + 1]) {
            // -86 is 0xAA as a signed byte. Only source 262542 reacts: back-car state becomes 0
            // when bytes 12 and 13 are both zero and 1 otherwise. With the bus disabled the case
            // does nothing.
            case -86: {
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource != 262542) {
                        return;
                    }

                    if ((255 & value[offset + 12]) == 0 && (255 & value[offset + 13]) == 0) {
                        CanbusFactory.setArmBackCar(0);
                    } else {
                        CanbusFactory.setArmBackCar(1);
                    }
                }
                break;
            }

            // Temperature from byte 2 via codeToLevel, for sources 131470 and 197006 only.
            case 0x7F: {
                if (CanBusState.isEnabled() && (CanBusState.lastSource == 131470 ||
                        CanBusState.lastSource == 197006)) {
                    AppContext.AirControl.setTempLevel(codeToLevel(255 & value[offset + 2]));
                }
                break;
            }

            // Rear level is read from byte 2 only for source 197006.
            case 0x6F: {
                if (CanBusState.isEnabled() && CanBusState.lastSource == 197006) {
                    AppContext.AirControl.setRearLevel(codeToLevel(255 & value[offset + 2]));
                }
                break;
            }

            case 0x1F: {
                if (CanBusState.isEnabled() && CanBusState.isEnabled()) {
                    // Source 131470 feeds byte 2 to both air flow and rear level; 197006 feeds it
                    // to air flow only.
                    if (CanBusState.lastSource == 131470) {
                        AppContext.AirControl.setAirFlow(codeToLevel(255 & value[offset + 2]));
                        AppContext.AirControl.setRearLevel(codeToLevel(255 & value[offset + 2]));
                    } else if (CanBusState.lastSource == 197006) {
                        AppContext.AirControl.setAirFlow(codeToLevel(255 & value[offset + 2]));
                    }
                }
                break;
            }

            case 0x0D: {
                // Byte 11 wins when nonzero; otherwise byte 12 is published as parameter 1013. The
                // signed byte widens to int, so 0x90 arrives as -112.
                byte byte_2 = value[offset + 11];
                byte byte_1 = value[offset + 12];

                if (byte_2 != 0) {
                    CanbusFactory.sendParam(1013, byte_2);
                } else {
                    CanbusFactory.sendParam(1013, byte_1);
                }
                break;
            }

            case 0x03: {
                // Byte 4 is published as parameter 101 without masking, so values of 0x80 and
                // above arrive negative.
                CanbusFactory.sendParam(101, value[offset + 4]);
                break;
            }

            case 0x0F: {
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lastSource == 131470 || CanBusState.lastSource == 197006) {
                        // Fan level from byte 2 via codeToLevel, for sources 131470 and 197006.
                        AppContext.AirControl.setFanLevel(codeToLevel(255 & value[offset + 2]));
                    }
                }
                break;
            }

        }
    }

    @Override
    public void onPoll() {
        // Sources 131470 and 197006 use the 0xFA checksummed frame, and 262542 uses the 0xAA XOR
        // frame. Any other source reads nothing, so bytes stay in the ring buffer. Each call
        // consumes at most one frame or one byte.
        switch (CanBusState.lastSource) {
            case 131470:
            case 197006:
                parseFrameOne();
                break;
            case 262542:
                parseFrameTwo();
                break;
        }
    }

    @Override
    public void onRelease() {
        prefs.release();
    }

    /**
     * Reads one 8-byte frame: 0xFA, a type byte, five data bytes, and a check byte equal to the
     * bitwise NOT of the low 8 bits of the data sum. With fewer than 8 bytes it returns and waits
     * for more. A wrong header or check byte skips one byte so the next call can resync.
     */
    public void parseFrameOne() {
        byte available = (byte) CanCommands.RingBuffer.available();

        if (available < 8) return;

        if ((CanCommands.RingBuffer.peek(0) & 0xFF) == 250) {
            byte payload = CanCommands.RingBuffer.peek(1);

            if (8 <= available) {
                byte checksum = 5;
                // The copy given to parseFrame holds the constant 5 at index 0 in place of the
                // 0xFA header, followed by the type byte and the five data bytes.
                CanCommands.RingBuffer.copy[0] = checksum;
                CanCommands.RingBuffer.copy[1] = payload;

                int sum = 0;
                // Only the five data bytes are summed, not the header or type byte. Summing signed
                // bytes does not change the low 8 bits of the result.
                for (byte i = 0; i < 5; i++) {
                    CanCommands.RingBuffer.copy[i + 2] = CanCommands.RingBuffer.peek(i + 2);
                    sum += CanCommands.RingBuffer.copy[i + 2];
                }

                byte sum8 = (byte) (sum & 0xFF);
                // Example: data 1, 2, 3, 0, 0 sum to 6, whose complement is 0xF9, so the byte at
                // offset 7 must be 0xF9.
                byte len8 = (byte) ((~sum8) & 0xFF);
                byte readLen = CanCommands.RingBuffer.peek(2 + 5);

                if (len8 == readLen) {
                    // On a match parseFrame sees 7 bytes, and readIndex moves past all 8 frame
                    // bytes (5 + 2 + 1), wrapping at capacity.
                    parseFrame(CanCommands.RingBuffer.copy, 0, 1 + checksum + 1);
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + checksum + 2 + 1) % CanCommands.RingBuffer.capacity;
                } else {
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
                }
            }
        } else {
            CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
        }
    }

    /**
     * Reads one variable-length frame: 0xAA, a byte, a count byte c, bytes up to index c + 1, and
     * a check byte at index c + 2 equal to the XOR of every earlier byte, header included. It
     * needs at least 6 bytes buffered and the whole frame (c + 3 bytes) present before checking;
     * otherwise it waits without consuming.
     */
    public void parseFrameTwo() {
        byte available = (byte) CanCommands.RingBuffer.available();

        if (available < 6) return;

        if ((CanCommands.RingBuffer.peek(0) & 0xFF) == 170) {
            byte startByte = CanCommands.RingBuffer.peek(0);
            byte category = CanCommands.RingBuffer.peek(2);
            // Example: AA 10 01 BB has c = 1, so length is 2. Bytes 0..2 are XORed (0xAA ^ 0x10 ^
            // 0x01 = 0xBB), and the check byte at index 3 matches; the frame occupies length + 2 =
            // 4 bytes.
            byte length = (byte) (category + 1);

            if (length + 2 <= available) {
                CanCommands.RingBuffer.copy[0] = startByte;

                int xorValue = CanCommands.RingBuffer.copy[0];

                // XOR the start byte with the following length bytes
                byte i;
                for (i = 0; i < length; i++) {
                    CanCommands.RingBuffer.copy[i + 1] = CanCommands.RingBuffer.peek(i + 1);
                    xorValue ^= CanCommands.RingBuffer.copy[i + 1];
                }

                byte xorByte = (byte) (xorValue & 0xFF);
                byte expectedEnd = CanCommands.RingBuffer.peek(i + 1);

                if (xorByte == expectedEnd) {
                    // parseFrame gets the header plus length bytes, without the check byte, and
                    // readIndex then skips the full length + 2 bytes. A mismatch drops only the
                    // header byte to resync.
                    parseFrame(CanCommands.RingBuffer.copy, 0, 1 + length);
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + length + 2) % CanCommands.RingBuffer.capacity;
                } else {
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
                }
            }
        } else {
            CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
        }
    }

    /**
     * Restores both stored modes to the bus: bits 0..3 of mode A go to parameters 40..43 and bit 0
     * of mode B goes to 44. A mode with nothing stored counts as 0.
     */
    public final void applyModes() {
        int val1 = prefs.loadInt(modeKeyA, 0);
        CanbusFactory.sendParam(40, val1 & 1);
        CanbusFactory.sendParam(41, val1 >> 1 & 1);
        CanbusFactory.sendParam(42, (val1 >> 2) & 1);
        CanbusFactory.sendParam(43, val1 >> 3 & 1);

        int savedHeadlight = prefs.loadInt(modeKeyB, 0);
        CanbusFactory.sendParam(44, savedHeadlight & 1);
    }

    /**
     * Command key 39 updates mode A and key 40 updates mode B; other keys are ignored. A value
     * equal to the stored one is not logged, saved or resent, so repeated commands cause no
     * parameter traffic.
     */
    public final void saveMode(int key, int newValue) {
        if (key == 39) {
            int currentValue = prefs.loadInt(modeKeyA, 0);
            if (currentValue != newValue) {
                HexFormatter.log("mode1 : " + newValue);
                prefs.putInt(modeKeyA, newValue);

                CanbusFactory.sendParam(40, newValue & 1);
                CanbusFactory.sendParam(41, newValue >> 1 & 1);
                CanbusFactory.sendParam(42, newValue >> 2 & 1);
                CanbusFactory.sendParam(43, newValue >> 3 & 1);
            }

        } else if (key == 40) {
            int currentHeadlightState = prefs.loadInt(modeKeyB, 0);
            if (currentHeadlightState != newValue) {
                HexFormatter.log("mode2 : " + newValue);
                prefs.putInt(modeKeyB, newValue);
                CanbusFactory.sendParam(44, newValue & 1);
            }
        }
    }

    public final void sendCommand(int key, int value) {
        byte computedByte_7 = 0;

        // The packet is 227, 170, 85, 3, key, value, then a check byte that XORs the five ints
        // after the first.
        int[] arrInt = new int[7];
        arrInt[0] = 227;
        arrInt[1] = 170;
        arrInt[2] = 85;
        arrInt[3] = 3;
        arrInt[4] = key;
        arrInt[5] = value;
        arrInt[6] = computedByte_7;

        // Example: key 32 with value 1 gives 0xAA ^ 0x55 ^ 0x03 ^ 0x20 ^ 0x01 = 0xDD, stored as
        // the byte value -35. Keys and values above 255 carry only their low 8 bits into the
        // check.
        for (int i = 1; i < 6; i++) {
            computedByte_7 = (byte) (arrInt[i] ^ computedByte_7);
        }

        arrInt[6] = computedByte_7;
        MessageSender.CommandSender.sendMcuData(arrInt);
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int index, int mask) {
        // Only slots 0..44, which include the mode parameters 40..44, are answered with their
        // stored value; other indexes are ignored.
        if (index >= 0 && index < 45) {
            ModuleCallbackList.sendInts(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int index, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    /**
     * Maps a 0..255 reading to a level 0..10 in four bands of speed * 10. Below 50 it divides by
     * 17 (4 gives 2). Below 80 it steps by one from 3 (5..7 give 3..5). Below 250 it steps every
     * 43 from 6 (8 gives 6, 24 gives 9). 25 or more gives 10.
     */
    public static int speedToLevel(int speed) {
        int level;

        if (speed * 10 < 50) {
            level = (speed * 10) / 17;
        } else if (speed * 10 < 80) {
            level = ((speed * 10) - 50) / 10 + 3;
        } else if (speed * 10 < 250) {
            level = ((speed * 10) - 80) / 43 + 6;
        } else {
            level = 10;
        }

        return level;
    }

    /**
     * Three codes map to 0, 3 and 7; any other code, including 0, yields the maximum 10.
     */
    public static int codeToLevel(int code) {
        return switch (code) {
            case 0x4D -> 0;
            case 0x49 -> 3;
            case 0x4A -> 7;
            default -> 10;
        };
    }

}
