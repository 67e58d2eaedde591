/*
 * Reads fixed 12-byte frames from the shared RingBuffer on a loop task and decodes one climate
 * command into CanbusHelper values. onInit resets the buffer and registers pollTask only when
 * CarConfig.isSupported(), and onRelease removes it under the same test. Each run of pollTask
 * calls onPoll, which checks at most one frame and passes its payload to parseFrame through
 * RingBuffer.copy.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.CallbackUtil;

public class FrameReceiver extends BaseModule {

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.startMode = 0;
        settings.keyEnabled = 1;
        settings.infoEnabled = 1;
        settings.extraMode = 0;
        if (CarConfig.isSupported()) {
            RingBuffer.reset();
            CanbusKeys.addLoopTask(pollTask);
        }
    }

    @Override
    public void onPoll() {
        // Does nothing until a whole frame is buffered; available() is masked to 0..255.
        if ((RingBuffer.available() & 255) >= 12) {
            // Frame layout: 0x00 0x55, nine payload bytes, checksum byte
            if ((RingBuffer.peek(0) & 255) != 0 || (RingBuffer.peek(1) & 255) != 85) {
                // A header mismatch drops one byte, wrapping at capacity, so the next poll tries
                // to resynchronise one position later.
                int newReadIndex = RingBuffer.readIndex + 1;
                RingBuffer.readIndex = newReadIndex;
                RingBuffer.readIndex = newReadIndex % RingBuffer.capacity;
            } else {
                // The checksum adds the nine payload bytes at positions 2 to 10, adds the sum's
                // high and low bytes, and takes 255 minus that as a byte, to compare with position
                // 11. Example: a sum of 300 (0x12C) gives 1 + 44 = 45, so the checksum must be
                // 210.
                int sum = 0;
                byte b = 0;
                while (b < 9) {
                    sum += RingBuffer.peek(b + 2) & 255;
                    b = (byte) (b + 1);
                }
                if ((((byte) (255 - ((byte) (((sum >> 8) & 255) + (sum & 255))))) & 255) == (RingBuffer.peek(b + 2) & 255)) {
                    int lenIndex = 0;
                    int readIdx = 0;
                    // Copies payload positions 2 to 10 into copy[1..9]; copy[0] becomes 8, and the
                    // read index skips all 12 frame bytes, so parseFrame finds the command at
                    // copy[1].
                    while (lenIndex < 9) {
                        int i = lenIndex + 1;
                        readIdx++;
                        RingBuffer.copy[i] = RingBuffer.peek(readIdx + 1);
                        lenIndex = i;
                    }
                    RingBuffer.copy[0] = (byte) (readIdx - 1);
                    RingBuffer.readIndex = (RingBuffer.readIndex + readIdx + 3) % RingBuffer.capacity;
                    parseFrame(RingBuffer.copy, 0, readIdx + 1);
                } else {
                    // A bad checksum also drops only one byte, so a valid frame that starts inside
                    // this one can still be found.
                    int newReadIndex2 = RingBuffer.readIndex + 1;
                    RingBuffer.readIndex = newReadIndex2;
                    RingBuffer.readIndex = newReadIndex2 % RingBuffer.capacity;
                }
            }
        }
    }

    @Override
    public void onRelease() {
        if (CarConfig.isSupported()) {
            CanbusKeys.removeLoopTask(pollTask);
        }
    }

    @Override
    public void sendValues(int i, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleData queryState(int i, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int j) {
        // Replies only for ids 0 to 96.
        if (i >= 0 && i < 97) {
            CallbackUtil.sendInts(request, i, CarConfig.values[i]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // Handles only command 6. Bit 0 of byte2 goes to id 10 and bit 1 to id 13, and bits 2 to 6
        // form a 5-bit temperature code.
        if (data[offset + 1] == 6) {
            byte byte2 = data[offset + 2];
            byte byte3 = data[offset + 3];
            int tempCode = byte2 >> 2 & 31;
            int lowBit = byte2 >> 0 & 1;
            CanbusHelper.updateValue(10, lowBit);
            // Code 0 publishes -2, code 16 publishes -3, and any other code is published as code *
            // 10 + 170, so code 5 gives 220.
            if ((tempCode & 255) == 0) {
                CanbusHelper.updateValue(27, -2);
            } else if ((tempCode & 255) == 16) {
                CanbusHelper.updateValue(27, -3);
            } else {
                CanbusHelper.updateValue(27, (tempCode * 10) + 170);
            }
            CanbusHelper.updateValue(13, byte2 >> 1 & 1);
            CanbusHelper.updateValue(11, byte3 >> 7 & 1);
            // Bits 3 to 5 of byte3 give fan level 1 to 7 under id 21; a zero field leaves id 21
            // unchanged.
            switch (byte3 & 56 & 255) {
                case 8:
                    CanbusHelper.updateValue(21, 1);
                    break;
                case 16:
                    CanbusHelper.updateValue(21, 2);
                    break;
                case 24:
                    CanbusHelper.updateValue(21, 3);
                    break;
                case 32:
                    CanbusHelper.updateValue(21, 4);
                    break;
                case 40:
                    CanbusHelper.updateValue(21, 5);
                    break;
                case 48:
                    CanbusHelper.updateValue(21, 6);
                    break;
                case 56:
                    CanbusHelper.updateValue(21, 7);
                    break;
            }
            int footFlag = 0;
            int faceFlag = 0;
            int windowFlag = 0;
            // Bits 0 to 2 of byte3 pick the flags published as ids 19, 18 and 20: 0 sets only 18,
            // 1 sets 18 and 20, 2 sets only 20, 3 sets 19 and 20, 4 sets only 19, and 5 to 7 leave
            // all three at 0.
            switch (byte3 & 7 & 255) {
                case 0:
                    windowFlag = 0;
                    faceFlag = 1;
                    footFlag = 0;
                    break;
                case 1:
                    windowFlag = 0;
                    faceFlag = 1;
                    footFlag = 1;
                    break;
                case 2:
                    windowFlag = 0;
                    faceFlag = 0;
                    footFlag = 1;
                    break;
                case 3:
                    windowFlag = 1;
                    faceFlag = 0;
                    footFlag = 1;
                    break;
                case 4:
                    windowFlag = 1;
                    faceFlag = 0;
                    footFlag = 0;
                    break;
            }
            CanbusHelper.updateValue(19, windowFlag);
            CanbusHelper.updateValue(18, faceFlag);
            CanbusHelper.updateValue(20, footFlag);
        }
    }
}
