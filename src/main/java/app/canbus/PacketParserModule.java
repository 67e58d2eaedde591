/*
 * Reads fixed 12-byte frames from the shared RingBuffer, checks their header and checksum, and
 * decodes command 6 into numbered CanbusFactory parameters. When CanBusState is enabled, onInit
 * resets the buffer and hands refreshTask to CanbusKeys.runTask; the task calls onPoll, which
 * consumes at most one frame per call. A validated frame is copied into RingBuffer.copy behind a
 * length byte, so parseFrame finds the command at index 1. registerCallbackWithMask answers
 * subscribers for masks 0 to 97 from CanBusState.slotValues.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class PacketParserModule extends BaseModule {
    public Runnable refreshTask = new Runnable() {
        public void run() {
            PacketParserModule.this.onPoll();
        }
    };

    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.inputMode = 0;
        config.externalSource = 1;
        config.directInput = 0;
        config.optionMode = 0;
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.runTask(this.refreshTask);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte cmd = data[offset + 1];
        if (cmd == 6) {
            byte statusByte = data[offset + 3];
            // Bits 5-6 of byte 3 equal to 2 give 0 for parameter 12, and any other value gives 1;
            // bits 4 and 2 go to parameters 16 and 11.
            CanbusFactory.sendParam(12, ((statusByte >> 5) & 3) == 2 ? 0 : 1);
            CanbusFactory.sendParam(16, (statusByte >> 4) & 1);
            CanbusFactory.sendParam(11, (statusByte >> 2) & 1);
            // Low nibble of byte 4, capped at 7; e.g. 0xA sends 7.
            int fanLevel = data[offset + 4] & 0xF;
            if (fanLevel < 0) {
                fanLevel = 0;
            } else if (fanLevel > 7) {
                fanLevel = 7;
            }
            CanbusFactory.sendParam(27, fanLevel);
            byte modeByte = data[offset + 5];
            // High nibble minus 1, clamped to 0..8: nibble 0 gives 0, 5 gives 4, and 0xC gives 8.
            int tempLevel = ((modeByte >> 4) & 0xF) - 1;
            if (tempLevel < 0) {
                tempLevel = 0;
            } else if (tempLevel > 8) {
                tempLevel = 8;
            }
            CanbusFactory.sendParam(21, tempLevel);
            int windowFlow;
            int bodyFlow;
            int footFlow;
            // The low three bits of byte 5 choose the three flow flags; values 0, 5, 6 and 7 clear
            // all three, and 5 alone also sets parameter 65.
            switch (modeByte & 7) {
                case 1:
                    windowFlow = 0;
                    bodyFlow = 1;
                    footFlow = 0;
                    break;
                case 2:
                    windowFlow = 0;
                    bodyFlow = 1;
                    footFlow = 1;
                    break;
                case 3:
                    windowFlow = 0;
                    bodyFlow = 0;
                    footFlow = 1;
                    break;
                case 4:
                    windowFlow = 1;
                    bodyFlow = 0;
                    footFlow = 1;
                    break;
                default:
                    windowFlow = 0;
                    bodyFlow = 0;
                    footFlow = 0;
                    break;
            }
            CanbusFactory.sendParam(65, (modeByte & 7) == 5 ? 1 : 0);
            CanbusFactory.sendParam(19, windowFlow);
            CanbusFactory.sendParam(18, bodyFlow);
            CanbusFactory.sendParam(20, footFlow);
            // Bit 2 of byte 6 goes to parameter 13.
            CanbusFactory.sendParam(13, (data[offset + 6] >> 2) & 1);
        }
    }

    @Override
    public void onPoll() {
        // frame: 0x00 0x55, nine data bytes, one checksum byte
        if (RingBuffer.available() >= 12) {
            // With fewer than 12 bytes buffered, nothing is read or consumed. A byte that does not
            // start the 0x00 0x55 header is dropped by advancing readIndex one place, so the next
            // call tries to resynchronise.
            if (RingBuffer.peek(0) == 0 && RingBuffer.peek(1) == 85) {
                int checksum = 0;
                int i = 0;
                while (i < 9) {
                    // Sums the nine data bytes at positions 2..10; after the loop i is 9, so the
                    // checksum byte sits at position 11.
                    checksum += RingBuffer.peek(i + 2);
                    i = (byte) (i + 1);
                }
                // Carry above the low byte is folded back in and the total subtracted from 255;
                // e.g. a sum of 0x130 gives 0x30 + 0x01 = 0x31, so 0xCE is expected.
                if ((byte) ((255 - (byte) ((checksum & 0xFF) + (checksum >> 8))) & 0xFF) == RingBuffer.peek(i + 2)) {
                    byte checksum2 = 0;
                    int i2 = 0;
                    while (checksum2 < 9) {
                        RingBuffer.copy[checksum2 + 1] = RingBuffer.peek(checksum2 + 2);
                        checksum2++;
                        i2++;
                    }
                    // copy[0] receives 8 and copy[1..9] the data bytes; readIndex then skips all
                    // 12 bytes, wrapping at capacity, and parseFrame gets length 10.
                    RingBuffer.copy[0] = (byte) (i2 - 1);
                    RingBuffer.readIndex = (RingBuffer.readIndex + (i2 + 3)) % RingBuffer.capacity;
                    parseFrame(RingBuffer.copy, 0, i2 + 1);
                    return;
                }
                // On a checksum mismatch only the first header byte is dropped, so a frame
                // starting inside this one can still be found.
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int filters) {
        // Masks 0 to 97 are answered with the current slot value; others get no reply.
        if (mask >= 0 && mask < 98) {
            ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
        }
    }

    @Override
    public ModuleData queryState(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void sendValues(int id, int[] intParams, float[] floatParams, String[] stringParams) {
    }

    @Override
    public void onRelease() {
    }
}
