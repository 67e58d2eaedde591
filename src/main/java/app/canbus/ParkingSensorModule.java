/*
 * Reads framed bytes from a shared RingBuffer, decodes one status value per frame and passes it to
 * MainControl. onInit resets the buffer and posts refreshTask only when CarConfig.isSupported().
 * onPoll pulls one frame per call and hands the copy to parseFrame. The query, send, callback and
 * release hooks do nothing.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;

public class ParkingSensorModule extends BaseModule {
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ParkingSensorModule.this.onPoll();
        }
    };

    @Override
    public void onInit() {
        if (CarConfig.isSupported()) {
            RingBuffer.reset();
            CanbusKeys.postTask(this.refreshTask);
        }
    }

    @Override
    public void parseFrame(byte[] packet, int offset, int length) {
        if (packet[offset + 1] == 85) {
            if (CarConfig.isSupported()) {
                int parkingStatus = 0;
                // Bit 7 of byte 8 gates decoding; when it is clear the status stays 0 and is never
                // forwarded.
                if ((packet[offset + 8] & 255 & 128) != 0) {
                    int distanceValue = packet[offset + 9] & 255;
                    // Byte 9 is centred on 128: 133 gives 1000 + 5 * 10 = 1050, while 120 gives
                    // 1000 - 8 * 10 = 920.
                    parkingStatus = distanceValue >= 128 ? (1000 + ((packet[offset + 9] & 127) * 10)) : (1000 - ((128 - packet[offset + 9] & 255) * 10));
                }

                // Only values above 600 reach MainControl, so byte 9 must be at least 89 when bit
                // 7 is set.
                if (parkingStatus > 600) {
                    MainControl.setSpeedValue(parkingStatus);
                }
            }
        }

    }

    @Override
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {

    }

    @Override
    public void onPoll() {
        int offset = 0;
        if (RingBuffer.available() >= 8) {
            // A frame is 8 bytes starting with 85 and ending with 170.
            if (RingBuffer.peek(0) == 85 && RingBuffer.peek(7) == 170) {
                // copy the 7 frame bytes behind a leading slot at index 0
                for (int i = 0; i < 7; ++i) {
                    int next = i + 1;
                    RingBuffer.copy[next] = (byte) RingBuffer.peek(i);
                    offset = next;
                }

                // Slot 0 holds 6, and the frame bytes sit at indexes 1 to 7.
                RingBuffer.copy[0] = ((byte) (offset - 1));
                // Skips all 8 frame bytes, including the 170 end marker, wrapping at capacity.
                RingBuffer.readIndex = (RingBuffer.readIndex + offset + 1) % RingBuffer.capacity;
                ++offset;
                this.parseFrame(RingBuffer.copy, 0, offset);
            } else {
                // On a bad header or end marker, drops one byte so the next poll can resync on a
                // later 85.
                ++RingBuffer.readIndex;
                RingBuffer.readIndex %= RingBuffer.capacity;
            }
        }
    }

    @Override
    public void onRelease() {

    }
}
