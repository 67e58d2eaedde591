/*
 * Keeps incoming bytes in a shared static 200-slot circular store, whose contents other code can
 * read through available and peek. Each chunk is also forwarded unchanged to
 * CanBusState.frameSink. send does nothing.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class RingBuffer extends CanBusHandler {
    public static int readIndex;
    public static int writeIndex;
    public static int capacity = 200;
    public static int count;
    public static byte[] data = new byte[capacity + 1];
    public static byte[] copy = new byte[capacity + 1];

    public static int available() {
        int read = readIndex;
        int write = writeIndex;
        // When the write position has wrapped behind the read position, capacity is added, e.g.
        // read 190 and write 10 give 20 bytes.
        return (read > write ? write + capacity : write) - read;
    }

    public static byte peek(int i) {
        // The modulo lets offset i count on from readIndex across the end of the store.
        return data[(readIndex + i) % capacity];
    }

    public static void reset() {
        readIndex = 0;
        writeIndex = 0;
    }

    @Override
    public void handleCanData(byte[] canData) {
        super.handleCanData(canData);
        if (canData == null || canData.length <= 0) {
            return;
        }
        for (int i = 0; i < canData.length; i++) {
            byte[] bArr = data;
            int pos = writeIndex;
            writeIndex = pos + 1;
            bArr[pos] = canData[i];
            // The write position wraps at capacity, and writes do not look at readIndex.
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }
        }
        CanBusState.frameSink.onFrame(canData, 0, canData.length);
    }

    @Override
    public void send(int... values) {
    }
}
