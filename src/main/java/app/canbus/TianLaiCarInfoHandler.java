/*
 * Reads framed car-status records from a shared ring buffer and publishes their bit fields as
 * numbered parameters. When the bus state is enabled, onInit clears the buffer and registers
 * pollTask, which runs onPoll. onPoll finds a five-byte frame (header, three payload bytes,
 * checksum), checks it and hands the payload to parseFrame. onRelease unregisters the task.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class TianLaiCarInfoHandler extends BaseModule {

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.addTask(this.pollTask);
        }
        this.settings.packages = null;
        this.settings.primaryFlag = 0;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 0;
        this.settings.modeFlag = 0;
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        if (CanBusState.isEnabled()) {
            // In enabled mode the payload starts at off: bits 7, 6, 1 and 0 are single flags and
            // bits 2 to 5 form a four-bit value.
            byte b0 = data[off];
            CanbusFactory.sendParam(15, (b0 >> 7) & 1);
            CanbusFactory.sendParam(12, (b0 >> 6) & 1);
            CanbusFactory.sendParam(21, (b0 >> 2) & 0xf);
            CanbusFactory.sendParam(11, (b0 >> 1) & 1);
            CanbusFactory.sendParam(16, (b0 >> 0) & 1);

            byte b1 = data[off + 1];
            int subType = b1 & 0x7;
            int f18 = 0, f19 = 0, f20 = 0;

            // The low three bits of the second byte pick which of params 18, 19 and 20 are set;
            // values 5 to 7 leave all three at 0.
            switch (subType) {
                case 0: f18 = 1; break;
                case 1: f19 = 1; f20 = 1; break;
                case 2: f18 = 1; f20 = 1; break;
                case 3: f20 = 1; break;
                case 4: f19 = 1; break;
            }
            CanbusFactory.sendParam(18, f18);
            CanbusFactory.sendParam(19, f19);
            CanbusFactory.sendParam(20, f20);
            // Bits 3 to 7 form a field scaled as (field - 1) * 5, so field 3 gives 10 and field 0
            // gives -5.
            CanbusFactory.sendParam(27, (((b1 >> 3) & 0x1f) - 1) * 5);

        } else if (data[off + 1] == 0x74) {
            // Otherwise the frame must carry 0x74 at off+1, and the same two-byte layout is read
            // from off+2 and off+3.
            byte b2 = data[off + 2];
            CanbusFactory.sendParam(15, (b2 >> 7) & 1);
            CanbusFactory.sendParam(12, (b2 >> 6) & 1);
            CanbusFactory.sendParam(21, (b2 >> 2) & 0xf);
            CanbusFactory.sendParam(11, (b2 >> 1) & 1);
            CanbusFactory.sendParam(16, (b2 >> 0) & 1);

            byte b3 = data[off + 3];
            int subType = b3 & 0x7;
            int f18 = 0, f19 = 0, f20 = 0;

            switch (subType) {
                case 0: f18 = 1; break;
                case 1: f19 = 1; f20 = 1; break;
                case 2: f18 = 1; f20 = 1; break;
                case 3: f20 = 1; break;
                case 4: f19 = 1; break;
            }
            CanbusFactory.sendParam(18, f18);
            CanbusFactory.sendParam(19, f19);
            CanbusFactory.sendParam(20, f20);
            CanbusFactory.sendParam(27, (((b3 >> 3) & 0x1f) - 1) * 5);
        }
    }

    @Override
    public void onPoll() {
        // With fewer than five bytes the read index is left alone until a later poll.
        int available = RingBuffer.available();
        if (available >= 5) {
            // A first byte other than 85 advances the read index by one, so the scan
            // resynchronises on the next byte.
            if ((RingBuffer.peek(0) & 255) == 85) {
                if (5 <= available) {
                    RingBuffer.count = 3;
                    char sum = 0;
                    char i = 0;
                    // Copies peek(1) to peek(3) into copy[2..4] and sums them in a 16-bit char;
                    // only the low eight bits are used below, and sign-extended bytes leave those
                    // bits the same as an unsigned sum would.
                    while (i < 3) {
                        RingBuffer.copy[2 + i] = RingBuffer.peek(1 + i);
                        sum = (char) (sum + RingBuffer.copy[2 + i]);
                        i = (char) (i + 1);
                    }
                    RingBuffer.copy[0] = 3;
                    RingBuffer.copy[1] = 116;
                    // the checksum byte is the bit-reversed complement of the payload sum
                    char fz_sum = (char) (~sum);
                    char nibbleSwap = (char) (((fz_sum & 170) >> 1) | ((fz_sum & 85) << 1));
                    char nibSwap2 = (char) (((nibbleSwap & 204) >> 2) | ((nibbleSwap & 51) << 2));
                    // After the loop i is 3, so the byte compared is peek(4). Example: payload 01
                    // 02 03 sums to 6 (00000110), the complement's low byte is F9 (11111001), and
                    // reversing its bits gives 9F.
                    if (((char) (((nibSwap2 & 240) >> 4) | ((nibSwap2 & 15) << 4))) == (RingBuffer.peek(i + 1) & 255)) {
                        parseFrame(RingBuffer.copy, 2, 3);
                        // A valid frame consumes all five bytes; the modulo wraps the index at
                        // capacity.
                        RingBuffer.readIndex = (RingBuffer.readIndex + 3 + 2) % RingBuffer.capacity;
                        return;
                    }
                    // A checksum mismatch drops only the header byte, so a header inside the
                    // rejected bytes can still be found.
                    RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                }
            } else {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
            }
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.removeTask(this.pollTask);
        }
    }

    @Override
    public void sendValues(int bitmask, int[] data, float[] fdata, String[] sdata) {
    }

    @Override
    public ModuleData queryState(int bitmask, int[] data, float[] fdata, String[] sdata) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int op) {
        // Only masks 0 to 97 are answered; any other mask sends nothing.
        if (mask >= 0 && mask < 98) {
            ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
        }
    }
}
