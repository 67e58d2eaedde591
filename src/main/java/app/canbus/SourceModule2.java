/*
 * Restores and sends a persisted source level, and decodes framed data read from RingBuffer into
 * key press and release events. onInit reloads the level from the cache. When the bus is enabled,
 * onInit also clears RingBuffer, queues startTask to send the mode state and registers stopTask
 * with CanbusKeys to run onPoll. onPoll checks a frame's header, length and checksum before
 * passing it to parseFrame. parseFrame unmasks the value, sets the static modeFlag read by
 * sendModeState and maps the value to a key through valueTable. sendValues with code 1005 changes
 * the level, clamped to 0 to 2.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.PrefIntStringCache;
import protocol.SerialDeviceSetup;

public class SourceModule2 extends BaseModule {
    /**
     * parseFrame sets this to 1 for values 1 and 2 and to 0 otherwise; sendModeState reads it.
     */
    public static int modeFlag;
    /**
     * Last level given to sendSource; it is 0 to 2 when it arrives through sendValues.
     */
    public static int sourceLevel;
    /**
     * Row of valueTable whose key is held, or 255 after a release; it starts at 0.
     */
    public int selectedIndex;
    /**
     * Holds the persisted level under key 1. onInit loads it and sendSource writes it.
     */
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int protocolVersion = 1;
    public int currentValue = 255;
    /**
     * Column 0 is the decoded value and column 1 the key id for CanbusKeys.setKeyState. Values 13
     * and 26 both map to key 3, and values 12 and 27 both map to key 4.
     */
    public int[][] valueTable = {
            {1, 8},
            {2, 7},
            {3, 12},
            {4, 74},
            {5, 39},
            {6, 40},
            {7, 41},
            {8, 42},
            {9, 43},
            {10, 44},
            {11, 45},
            {12, 4},
            {13, 3},
            {14, 54},
            {15, 64},
            {16, 55},
            {17, 25},
            {18, 11},
            {19, 65},
            {20, 38},
            {21, 58},
            {22, 73},
            {23, 66},
            {24, 22},
            {25, 75},
            {26, 3},
            {27, 4},
            {28, 28},
            {29, 27}
    };

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            SourceModule2.sendModeState();
        }
    };

    public Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            SourceModule2.this.onPoll();
        }
    };

    /**
     * Byte 0 stays 0. Bytes 1 to 4 are summed, and byte 5 is 255 minus the low 8 bits of that sum.
     * Example: modeFlag 1 gives 241+3+1+1 = 246, so byte 5 is 9; modeFlag 0 gives 10.
     */
    public static void sendModeState() {
        int[] buf = new int[6];
        buf[1] = 241;
        buf[2] = 3;
        buf[3] = 1;
        if (modeFlag == 1) {
            buf[4] = 1;
        } else {
            buf[4] = 0;
        }
        byte sum = 0;
        for (int i = 1; i < 5; i++) {
            sum += buf[i];
        }
        buf[5] = (byte) (255 - (sum & 255)) & 255;
        SerialDeviceSetup.sendMcuData(buf);
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.logger.register();
        // The level is restored from the cache before the bus check, and defaults to 0.
        sendSource(this.logger.loadInt(1, 0));
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.flagsA = 0;
        this.settings.flagsB = 0;
        this.settings.flagsC = 1;
        this.settings.flagsD = 0;
        if (CanBusState.isEnabled()) {
            // RingBuffer is cleared before stopTask is registered, so onPoll starts on fresh data.
            RingBuffer.reset();
            CanbusFactory.addToQueueI(this.startTask);
            CanbusKeys.registerTask(this.stopTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int what, int[] data, float[] values, String[] texts) {
        if (what == 1005 && data != null && data.length > 0) {
            int value = data[0];
            // Clamps the value to 0 to 2: -3 becomes 0 and 5 becomes 2.
            sendSource(value >= 0 ? value > 2 ? 2 : value : 0);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buf, int offset, int length) {
        if (CanBusState.isEnabled()) {
            switch (buf[offset + 1]) {
                case 1:
                    // The value byte is XOR-masked with the two preceding bytes
                    int mask = (buf[offset + 2] & 255) ^ (buf[offset + 3] & 255);
                    // Example: bytes 0x12 and 0x34 give mask 0x26, so a value byte of 0x27 decodes
                    // to 1.
                    this.currentValue = ((buf[offset + 4] & 255) ^ mask) & 255;
                    switch (this.currentValue) {
                        case 1:
                        case 2:
                            modeFlag = 1;
                            break;
                        default:
                            modeFlag = 0;
                            break;
                    }
                    // A listed non-zero value presses its key with state 0, and value 0 releases
                    // the remembered row with state 1. An unlisted non-zero value changes no key
                    // and keeps selectedIndex.
                    int index = 0;
                    while (true) {
                        if (index < this.valueTable.length) {
                            if (this.currentValue != this.valueTable[index][0]) {
                                index++;
                                continue;
                            }
                            if (this.currentValue != 0) {
                                this.selectedIndex = index;
                            }
                        }
                        break;
                    }
                    if (this.currentValue != 0) {
                        if (index < this.valueTable.length) {
                            CanbusKeys.setKeyState(this.valueTable[index][1], 0);
                            return;
                        }
                        return;
                    } else {
                        if (this.selectedIndex < this.valueTable.length && this.selectedIndex != 255) {
                            CanbusKeys.setKeyState(this.valueTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onPoll() {
        int readIndex;
        // A frame needs at least 7 bytes. With fewer available, the buffer is left untouched until
        // the next poll.
        int available = RingBuffer.available();
        if (available >= 7) {
            // One byte is dropped when bytes 0, 1 and 2 all differ from 241, 5 and 1; if any one
            // of them matches, the frame is checked further.
            if (RingBuffer.peek(0) != 241 && RingBuffer.peek(1) != 5 && RingBuffer.peek(2) != 1) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            byte payloadLen = RingBuffer.peek(1);
            char paramId = (char) RingBuffer.peek(2);
            // The length in byte 1 is rejected when it is negative or larger than RingBuffer.copy,
            // and then a single byte is dropped to resync.
            if (payloadLen < 0 || payloadLen > RingBuffer.copy.length) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            if (payloadLen + 2 <= available) {
                // The sum of bytes 0, 1, 2 and each payload byte, taken to its low 8 bits, must
                // equal 255 minus the checksum byte. Payload bytes are copied into copy from index
                // 2 while summing. Example: a sum whose low 8 bits are 200 requires a checksum
                // byte of 55.
                char checksum = (char) (payloadLen + paramId + RingBuffer.peek(0));
                char pos = 0;
                while (pos < payloadLen - 2) {
                    RingBuffer.copy[pos + 2] = RingBuffer.peek(pos + 3);
                    checksum += RingBuffer.copy[pos + 2];
                    pos = (char) (pos + 1);
                }
                // copy holds the length at index 0 and the id at index 1, so parseFrame reads the
                // id from index 1 and the masked bytes from index 2.
                RingBuffer.copy[0] = (byte) payloadLen;
                RingBuffer.copy[1] = (byte) paramId;
                // A bad checksum drops one byte. A good one is parsed and the whole frame, length
                // + 2 bytes, is consumed.
                if ((char) ((char) (255 - (checksum & 255)) & 255) != (RingBuffer.peek(pos + 3) & 255)) {
                    readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                } else {
                    parseFrame(RingBuffer.copy, 0, payloadLen);
                    readIndex = (RingBuffer.readIndex + payloadLen + 2) % RingBuffer.capacity;
                }
                RingBuffer.readIndex = readIndex;
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        this.logger.release();
        CanbusFactory.removeFromQueueI(this.startTask);
        CanbusKeys.unregisterTask(this.stopTask);
    }

    /**
     * Sends the level to the MCU and as parameter 1013, then writes the cache only when the stored
     * value differs.
     */
    public final void sendSource(int value) {
        sourceLevel = value;
        SerialDeviceSetup.sendMcuData(227, 2, -45, (byte) value, 0);
        CanbusFactory.sendParam(1013, sourceLevel);
        if (this.logger.loadInt(1, 0) != sourceLevel) {
            this.logger.setCachedInt(1, sourceLevel);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int i, int i2) {
    }
}
