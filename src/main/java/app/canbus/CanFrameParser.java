/*
 * Reads four-byte frames from a shared ring buffer and turns their two data bytes into numbered
 * parameter updates. onInit registers pollTask only when CAN bus state is enabled, and resets the
 * buffer first. Each run of pollTask calls onPoll, which examines at most one frame, advances
 * RingBuffer.readIndex, and passes a valid frame to parseFrame through RingBuffer.copy. onRelease
 * removes the task, and registerCallbackWithMask replies with the stored slot value for an index.
 */
package app.canbus;

import app.ipc.CanbusMessages;

public class CanFrameParser extends BaseModule {
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanFrameParser.this.onPoll();
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.listenMode = 0;
        this.settings.useSettings = 1;
        this.settings.useLight = 1;
        this.settings.disabled = 0;
        // The buffer is reset and polling starts only when enabled; otherwise no frame is ever
        // parsed.
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.addTask(this.pollTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] canData, int head, int used) {
        switch (canData[head + 1]) {
            case 85:
                int a_am = canData[head + 2];
                int src = canData[head + 3];
                // The high nibble of a_am goes to param 27 as 0 to 15, and bits 2, 1 and 0 go to
                // params 11, 16 and 10.
                CanbusFactory.sendParam(27, (a_am >> 4) & 15);
                CanbusFactory.sendParam(11, (a_am >> 2) & 1);
                CanbusFactory.sendParam(16, (a_am >> 1) & 1);
                CanbusFactory.sendParam(10, (a_am >> 0) & 1);
                CanbusFactory.sendParam(12, (src & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(65, (src >> 6) & 1);
                boolean auto = false;
                boolean sport = false;
                boolean eco = false;
                // Bits 5 to 3 of src pick the mode flags: 1 is eco, 2 is sport, 3 is eco and
                // sport, and 4 is auto and sport; 0, 5, 6 and 7 leave all three off. Example: src
                // 0x9A has bit 7 set, bit 6 clear, mode 3 and level 2.
                switch ((src >> 3) & 7) {
                    case 1:
                        eco = true;
                        break;
                    case 2:
                        sport = true;
                        break;
                    case 3:
                        eco = true;
                        sport = true;
                        break;
                    case 4:
                        auto = true;
                        sport = true;
                        break;
                }
                CanbusFactory.sendParam(19, auto ? 1 : 0);
                CanbusFactory.sendParam(18, eco ? 1 : 0);
                CanbusFactory.sendParam(20, sport ? 1 : 0);
                // The level is the low three bits of src.
                int level = src & 7;
                CanbusFactory.sendParam(21, level <= 7 ? level : 7);
                return;
            default:
                return;
        }
    }

    // Frame: 0x55, two data bytes, then 255 minus the sum of the data bytes.
    @Override // app.canbus.BaseModule
    public void onPoll() {
        // Nothing happens until four bytes are buffered: the header, two data bytes and the
        // checksum.
        if ((RingBuffer.available() & 255) >= 4) {
            if ((RingBuffer.peek(0) & 255) == 85) {
                boolean valid_uiframe = false;
                byte checkuicrc = 0;
                for (int i = 0; i < 2; i++) {
                    // Checksum example: data 0x10 and 0x20 sum to 48, so the fourth byte must be
                    // 207; the byte cast keeps the sum modulo 256.
                    checkuicrc = (byte) (checkuicrc + (RingBuffer.peek(i + 1) & 255));
                }
                byte checkuicrc2 = (byte) (checkuicrc & 255);
                if (((255 - (checkuicrc2 & 255)) & 255) == (RingBuffer.peek(3) & 255)) {
                    valid_uiframe = true;
                }
                if (valid_uiframe) {
                    int i2 = 0;
                    while (i2 < 2) {
                        // Copies peek(1) and peek(2) into copy[2] and copy[3], the slots
                        // parseFrame reads as its two data bytes.
                        RingBuffer.copy[i2 + 2] = RingBuffer.peek((i2 + 1 + 1) - 1);
                        i2++;
                    }
                    // total ends at 4, so readIndex skips the whole frame and wraps at capacity.
                    int total = i2 + 2;
                    RingBuffer.readIndex = (RingBuffer.readIndex + total) % RingBuffer.capacity;
                    // copy[1] holds 85 so that parseFrame takes its frame branch; copy[0] is a
                    // fixed 2.
                    RingBuffer.copy[0] = 2;
                    RingBuffer.copy[1] = 85;
                    parseFrame(RingBuffer.copy, 0, total);
                    return;
                }
                // A bad checksum drops only the header byte, so the next poll resyncs on the
                // following byte.
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                return;
            }
            // Bytes that are not a header are discarded one per poll.
            RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        CanbusKeys.removeTask(this.pollTask);
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(CanbusMessages.Request callback, int depth, int mask) {
        // A depth outside 0 to 97 gets no reply.
        if (depth >= 0 && depth < 98) {
            ModuleCallbackList.sendInts(callback, depth, CanBusState.slotValues[depth]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int depth, int[] stateD, float[] stateA, String[] status) {
        // Always returns null.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int code, int[] doings, float[] floats, String[] strings) {
    }
}
