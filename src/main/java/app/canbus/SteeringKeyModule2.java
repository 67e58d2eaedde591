/*
 * Reads steering-wheel frames from RingBuffer and turns them into knob steps, key press and
 * release events, and a steering angle. When the bus is enabled, onInit clears RingBuffer and
 * registers pollTask with CanbusKeys. pollTask runs onPoll, which checks each frame's header,
 * length and checksum and hands valid frames to parseFrame. Frame type 1 carries a key or knob
 * code, and type 2 carries a signed angle byte.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;

public class SteeringKeyModule2 extends BaseModule {
    /**
     * Row of keyTable whose key is held, or 255 after a release; it starts at 0.
     */
    public int selectedIndex;
    /**
     * Last code received in a type 1 frame; it is 255 until the first one arrives.
     */
    public int level = 255;
    /**
     * Column 0 is the received code and column 1 the key id sent to CanbusKeys.setKeyState. Codes
     * above 14, including every knob code, match no row.
     */
    public int[][] keyTable = {
            {1, 25},
            {2, 5},
            {3, 54},
            {4, 1},
            {5, 6},
            {6, 38},
            {7, 32},
            {8, 33},
            {9, 55},
            {10, 3},
            {11, 4},
            {12, 28},
            {13, 27},
            {14, 12}
    };

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            SteeringKeyModule2.this.onPoll();
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.registerTask(this.pollTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buf, int offset, int length) {
        if (CanBusState.isEnabled()) {
            switch (buf[offset + 1]) {
                case 1:
                    int code = buf[offset + 2] & 255;
                    // Knob codes: the low nibble holds the number of steps
                    if ((code >= 129 && code <= 133) || (code >= 177 && code <= 181)) {
                        // Codes 129 to 133 have bits 5 and 4 clear and make code % 128 stepDown
                        // calls. Codes 177 to 181 have those bits set and make code % 176 sendKeyA
                        // calls. Example: 131 gives three stepDown calls and 179 gives three
                        // sendKeyA(0) calls.
                        int mask = (code & 48) != 0 ? 176 : 128;
                        int steps = code % mask;
                        if (mask == 176) {
                            for (int i = 0; i < steps; i++) {
                                CanbusKeys.sendKeyA(0);
                            }
                        } else {
                            for (int i2 = 0; i2 < steps; i2++) {
                                MainControl.stepDown();
                            }
                        }
                    } else if ((code >= 145 && code <= 149) || (code >= 161 && code <= 165)) {
                        // Codes 145 to 149 have bit 4 set and make code % 144 stepUp calls. Codes
                        // 161 to 165 have it clear and make code % 160 sendKeyB(0) calls. Example:
                        // 163 gives three sendKeyB calls.
                        int mask = (code & 16) != 0 ? 144 : 160;
                        int steps2 = code % mask;
                        if (mask == 160) {
                            for (int i = 0; i < steps2; i++) {
                                CanbusKeys.sendKeyB(0);
                            }
                        } else {
                            for (int i2 = 0; i2 < steps2; i2++) {
                                MainControl.stepUp();
                            }
                        }
                    }
                    // Knob codes also go through the table scan, but no row matches them, so they
                    // press nothing and leave selectedIndex as it was.
                    this.level = buf[offset + 2] & 255;
                    int index = 0;
                    while (true) {
                        if (index < this.keyTable.length) {
                            if (this.level != this.keyTable[index][0]) {
                                index++;
                                continue;
                            }
                            if (this.level != 0) {
                                this.selectedIndex = index;
                            }
                        }
                        break;
                    }
                    if (this.level != 0) {
                        if (index < this.keyTable.length) {
                            CanbusKeys.setKeyState(this.keyTable[index][1], 0);
                            return;
                        }
                        return;
                    } else if (this.level == 0) {
                        // Code 0 releases the remembered key with state 1 and clears the
                        // remembered row.
                        if (this.selectedIndex < this.keyTable.length && this.selectedIndex != 255) {
                            CanbusKeys.setKeyState(this.keyTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        return;
                    } else {
                        return;
                    }
                case 2:
                    // The raw signed byte is passed, so 0xF6 arrives as -10.
                    CanbusFactory.sendSteerAngleSigned8(buf[offset + 2], true, 35);
                    return;
                default:
                    return;
            }
        }
    }

    // Frame: 0xAA, type, length, payload..., checksum
    @Override // app.canbus.BaseModule
    public void onPoll() {
        int readIndex;
        // Only the low 8 bits of the available count are used. At least 4 bytes are needed:
        // header, type, length and checksum.
        int available = RingBuffer.available() & 255;
        if (available >= 4) {
            if ((RingBuffer.peek(0) & 255) != 170) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            char frameType = (char) RingBuffer.peek(1);
            byte payloadLen = RingBuffer.peek(2);
            // The length is rejected when it is negative or when length + 1 exceeds copy, and one
            // byte is dropped to resync.
            if (payloadLen < 0 || payloadLen + 1 > RingBuffer.copy.length) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            if (payloadLen + 3 <= available) {
                // The checksum starts as type + length, and for each payload byte it becomes the
                // bitwise NOT of the running value plus that byte. Its low 8 bits must match the
                // byte after the payload. Example: type 1, length 2 and payload 5 give ~(3 + 5) =
                // -9, so the checksum byte must be 247.
                int checksum = frameType + payloadLen;
                // The starting sum is also stored in RingBuffer.count.
                RingBuffer.count = checksum;
                char pos = 0;
                RingBuffer.copy[1] = (byte) frameType;
                // The length counts the payload plus the checksum byte, so length - 1 bytes are
                // copied into copy from index 2.
                while (pos < payloadLen - 1) {
                    RingBuffer.copy[pos + 2] = RingBuffer.peek(pos + 3);
                    checksum = ~(checksum + RingBuffer.copy[pos + 2]);
                    pos = (char) (pos + 1);
                }
                // A mismatch drops one byte. A match parses the frame and consumes all length + 3
                // bytes.
                if ((checksum & 255) != (RingBuffer.peek(pos + 3) & 255)) {
                    readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                } else {
                    parseFrame(RingBuffer.copy, 0, payloadLen);
                    readIndex = (RingBuffer.readIndex + payloadLen + 3) % RingBuffer.capacity;
                }
                RingBuffer.readIndex = readIndex;
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Unregisters under the same enabled check that onInit used for registration.
        if (CanBusState.isEnabled()) {
            CanbusKeys.unregisterTask(this.pollTask);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int i, int i2) {
    }
}
