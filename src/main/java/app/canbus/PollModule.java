/*
 * Pulls 12-byte frames out of the shared RingBuffer on each poll and turns one frame type into
 * parameter updates. onInit clears the buffer and registers pollTask, which calls onPoll. onPoll
 * checks the header and checksum, copies the payload with a length prefix into RingBuffer.copy,
 * advances the read index and passes the copy to parseFrame. parseFrame then calls
 * CanbusFactory.sendParam.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class PollModule extends BaseModule {
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        this.settings.optionF = 1;

        // The buffer is reset before the task is registered, so leftover bytes are not read as a
        // frame start. When the bus is disabled, neither step happens.
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.addPollCallback(this.pollTask);
        }
    }

    @Override
    public void onRelease() {
        return;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the length prefix written by onPoll, so offset+1 is the first payload
        // byte.
        byte b = data[offset + 1];
        switch(b & 0xff) {
            case 0xc1:
                // Multiples of 8 map to 1..8 for parameter 21; for example 0x18 (24) gives 3. Any
                // other value sends nothing for parameter 21.
                switch (data[offset + 2] & 0xff) {
                    case 0x08:
                        CanbusFactory.sendParam(21, 1);
                        break;
                    case 0x10:
                        CanbusFactory.sendParam(21, 2);
                        break;
                    case 0x18:
                        CanbusFactory.sendParam(21, 3);
                        break;
                    case 0x20:
                        CanbusFactory.sendParam(21, 4);
                        break;
                    case 0x28:
                        CanbusFactory.sendParam(21, 5);
                        break;
                    case 0x30:
                        CanbusFactory.sendParam(21, 6);
                        break;
                    case 0x38:
                        CanbusFactory.sendParam(21, 7);
                        break;
                    case 0x40:
                        CanbusFactory.sendParam(21, 8);
                        break;
                }
                // Values 1..5 pick an on/off combination for parameters 18, 20 and 65. Each case
                // returns, so control never falls into the outer default.
                int rev = data[offset + 4] & 0xff;
                switch (rev) {
                    case 0x01:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(65, 0);
                        return;
                    case 0x02:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        return;
                    case 0x03:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        return;
                    case 0x04:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 1);
                        return;
                    case 0x05:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(65, 1);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void sendValues(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return;
    }

    // Frame layout: 0x00 0x55, nine data bytes, checksum byte
    @Override
    public void onPoll() {
        // Nothing is consumed until a whole frame is buffered. Each call handles at most one frame
        // or drops one byte.
        if (RingBuffer.available() >= 12) {
            if (RingBuffer.peek(0) == 0 && RingBuffer.peek(1) == 85) {
                int sum = 0;
                int i;

                for (i = 0; i < 9; i++) {
                    sum += RingBuffer.peek(i + 2);
                }

                // For example, if the nine bytes add up to 300, the check value is 255 - (44 + 1)
                // = 210, held as byte -46 and compared with position 11.
                if ((byte)(255 - (byte)((sum & 255) + (sum >> 8)) & 255) == RingBuffer.peek(i + 2)) {
                    for (i = 0; i < 9; i++) {
                        RingBuffer.copy[i + 1] = RingBuffer.peek(i + 2);
                    }

                    // After the copy loop i is 9 again, so the prefix is 8 and parseFrame gets 10
                    // bytes.
                    RingBuffer.copy[0] = (byte)(i - 1);
                    // Consumes 9 + 3 = 12 bytes, wrapping at capacity. This happens before
                    // parsing.
                    RingBuffer.readIndex = (RingBuffer.readIndex + i + 3) % RingBuffer.capacity;
                    parseFrame(RingBuffer.copy, 0, i + 1);
                } else {
                    // On a checksum mismatch only one byte is dropped, so a real header further
                    // along can still be found.
                    RingBuffer.readIndex = ++RingBuffer.readIndex % RingBuffer.capacity;
                }
            } else {
                RingBuffer.readIndex = ++RingBuffer.readIndex % RingBuffer.capacity;
            }

        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {
        if (index >= 0 && index < 98) {
            int value = CanBusState.slotValues[index];
            ModuleCallbackList.sendInts(request, index, value);
        }
    }

    @Override
    public ModuleData queryState(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }
}
