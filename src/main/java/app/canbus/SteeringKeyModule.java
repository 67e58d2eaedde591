/*
 * Pulls framed bytes from the shared RingBuffer, checks each frame and turns it into steering-key
 * events or a temperature setting. onInit resets the buffer and registers pollTask only when the
 * bus is enabled. Each poll runs onPoll, which handles at most one frame and advances
 * RingBuffer.readIndex. A valid frame is copied into RingBuffer.copy as length, command and
 * payload, then passed to parseFrame.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.context.AirControl;
import app.ipc.ModuleData;
import app.ipc.Request;

public class SteeringKeyModule extends BaseModule {
    public int keyValue;
    /**
     * Rows are {bus key code, key code}; codes 14 and 24 both send 54.
     */
    public int[][] keyTable = {new int[]{1, 8}, new int[]{2, 7}, new int[]{3, 12}, new int[]{4, 74}, new int[]{5, 39}, new int[]{6, 40}, new int[]{7, 41}, new int[]{8, 42}, new int[]{9, 43}, new int[]{10, 44}, new int[]{11, 45}, new int[]{12, 3}, new int[]{13, 4}, new int[]{14, 54}, new int[]{15, 64}, new int[]{16, 55}, new int[]{17, 25}, new int[]{18, 11}, new int[]{19, 65}, new int[]{20, 38}, new int[]{21, 1}, new int[]{22, 73}, new int[]{23, 66}, new int[]{24, 54}, new int[]{25, 75}, new int[]{26, 3}, new int[]{27, 4}, new int[]{28, 28}, new int[]{29, 27}};
    /**
     * Row of the last pressed key, set to 255 after a release so a repeated release sends nothing.
     */
    public int selectedIndex;
    public int invalidIndex = 255;

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.registerPoll(this.pollTask);
        }
    }

    /**
     * Reads one frame from the ring buffer: 0xAA 0x55, length, command, payload, checksum.
     */
    @Override
    public void onPoll() {
        // Five bytes is the smallest frame: two header bytes, length, command and checksum. The
        // count is masked to its low 8 bits.
        int available = RingBuffer.available() & 255;
        if (available >= 5) {
            int header = RingBuffer.peek(0);
            // On a bad header only one byte is dropped, so later polls step forward a byte at a
            // time until the 0xAA 0x55 pair lines up.
            if ((header & 255) != 170 || (RingBuffer.peek(1) & 255) != 85) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            int length = RingBuffer.peek(2) & 255;
            byte command = RingBuffer.peek(3);
            // An incomplete frame is left in place for a later poll.
            if (length + 5 > available) {
                return;
            }
            // A length too large for RingBuffer.copy is treated like a bad header, and one byte is
            // skipped.
            if (length + 2 > RingBuffer.copy.length) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            // The checksum is command plus length plus every payload byte, and only its low 8 bits
            // are compared, so signed byte arithmetic does not change the result. For example,
            // length 2, command 1 and payload 0x00 0x05 sum to 8, so the trailing byte must be
            // 0x08.
            int sum = command + ((byte) length);
            int checksum = (sum << 16) >> 16;
            for (int index = 0; index < length; index++) {
                RingBuffer.copy[index + 2] = (byte) (RingBuffer.peek(index + 4) & 255);
                checksum += RingBuffer.copy[index + 2];
            }
            RingBuffer.copy[0] = (byte) length;
            RingBuffer.copy[1] = command;
            byte checksumByte = (byte) (checksum & 255);
            if ((checksumByte & 255) != (RingBuffer.peek(length + 4) & 255)) {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            // parseFrame sees the command at index 1 and the payload from index 2; readIndex moves
            // past the whole frame only after parsing.
            parseFrame(RingBuffer.copy, 0, length + 2);
            RingBuffer.readIndex = (RingBuffer.readIndex + length + 5) % RingBuffer.capacity;
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.unregisterPoll(this.pollTask);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int page, int updateTypeCB) {
    }

    @Override
    public ModuleData queryState(int p, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int p, int[] ints, float[] floats, String[] strings) {
    }

    /**
     * Command 2 turns the third payload byte into a temperature: bit 7 chooses below or above 1000
     * and the low 7 bits count steps of 10, so 0x85 gives 950 and 0x05 gives 1050. Results of 600
     * or less are dropped, for example 0xC0 giving 360.
     */
    @Override
    public void parseFrame(byte[] data, int p2, int param) {
        if (!CanBusState.isEnabled()) {
            return;
        }
        byte subCmd = data[p2 + 1];
        if (subCmd != 1) {
            if (subCmd == 2) {
                byte raw = data[p2 + 4];
                int val;
                if ((raw & 255 & 128) != 0) {
                    val = 1000 - ((raw & Byte.MAX_VALUE) * 10);
                } else {
                    val = (raw & Byte.MAX_VALUE) * 10 + 1000;
                }
                if (val > 600) {
                    AirControl.setTemperature(val);
                    return;
                }
                return;
            }
            return;
        }
        // Command 1 reads the key code from the third payload byte. A press sends state 0 for the
        // matched row, and code 0 releases the key at selectedIndex with state 1.
        this.keyValue = data[p2 + 4] & 255;
        int i = 0;
        while (true) {
            if (i >= this.keyTable.length) {
                break;
            }
            if (this.keyValue != this.keyTable[i][0]) {
                i++;
            } else {
                if (this.keyValue != 0) {
                    this.selectedIndex = i;
                }
                break;
            }
        }
        if (this.keyValue != 0) {
            if (i < this.keyTable.length) {
                CanbusKeys.sendKey(this.keyTable[i][1], 0);
            }
        } else if (this.keyValue == 0) {
            // Key released: release the last pressed key
            if (this.selectedIndex < this.keyTable.length && this.selectedIndex != 255) {
                CanbusKeys.sendKey(this.keyTable[this.selectedIndex][1], 1);
            }
            this.selectedIndex = 255;
        }
    }

    /**
     * Wraps onPoll so that CanbusKeys.registerPoll can call it.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            SteeringKeyModule.this.onPoll();
        }
    };
}
