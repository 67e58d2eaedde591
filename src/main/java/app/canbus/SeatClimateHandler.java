/*
 * Reads framed bytes from the shared RingBuffer on a poller and turns a reported level code into
 * key events through levelTable. onPoll checks the header and XOR checksum, rebuilds the payload
 * with a leading 2 and hands it to parseFrame, which acts only when the first payload byte is
 * 0xA0. pendingCount is set to 1 when a key is sent and decayTask lowers it, so repeats of the
 * same level are ignored until the timer has run. The timer, buffer reset and poller are set up
 * only when CarConfig.isActive(), and onRelease removes them under the same check.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.ipc.ModuleData;
import app.ipc.Request;

public class SeatClimateHandler extends BaseModule {
    /**
     * Starts at 255, so the first frame differs from it unless it also reports 255.
     */
    public int level = 255;
    public int levelIndex;
    // Reported level code -> key code
    public int[][] levelTable = {
            {6, 2},
            {13, 18},
            {25, 67},
            {26, 68},
            {27, 3},
            {28, 4},
            {55, 12},
            {56, 33},
            {57, 32},
            {58, 18},
            {59, 26},
            {66, 27},
            {67, 28},
            {68, 25},
            {69, 53},
            {70, 21}
    };
    /**
     * Holds 1 after a key is sent and 0 once decayTask has run.
     */
    public int pendingCount = 0;
    public Runnable decayTask = new Runnable() {
        @Override
        public void run() {
            int cnt = pendingCount;
            if (cnt != 0) {
                pendingCount = cnt - 1;
            }
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        if (CarConfig.isActive()) {
            CanbusUtil.addTimer(this.decayTask);
            RingBuffer.reset();
            CanbusKeys.addPoller(pollTask);
        }
    }

    @Override
    public void onRelease() {
        if (CarConfig.isActive()) {
            CanbusUtil.removeTimer(this.decayTask);
            CanbusKeys.removePoller(pollTask);
        }
    }

    @Override
    public void parseFrame(final byte[] bArr, int startPos, int n2) {
        if ((bArr[startPos + 1] & 0xFF) != 0xA0) {
            return;
        }

        if (!CarConfig.isActive()) {
            return;
        }

        int newLevel = bArr[startPos + 4] & 0xFF;

        // A frame is processed when the level changes, or when an unchanged level arrives after
        // the timer has cleared pendingCount.
        if (this.level != newLevel || this.pendingCount == 0) {
            this.level = bArr[startPos + 4] & 0xFF;

            int index = 0;
            while (index < this.levelTable.length && this.level != this.levelTable[index][0]) {
                ++index;
            }

            if (index < this.levelTable.length && this.level != 0) {
                this.levelIndex = index;
            }

            // Level 0 sends the remembered row's key with argument 1, then marks it empty with
            // 255, which the length check also excludes.
            if ((this.level & 0xFF) == 0x0) {
                if (this.levelIndex < this.levelTable.length && this.levelIndex != 255) {
                    CanbusKeys.sendKey(this.levelTable[this.levelIndex][1], 1);
                }
                this.levelIndex = 255;
            } else {
                // levelIndex was just set to index, so both calls send the same key, for example
                // level 27 sends key 3 with 0 and then with 1; an unknown nonzero level sends
                // nothing.
                if (index < this.levelTable.length) {
                    this.pendingCount = 1;
                    CanbusKeys.sendKey(this.levelTable[index][1], 0);
                    CanbusKeys.sendKey(this.levelTable[this.levelIndex][1], 1);
                }
            }
        }
    }

    @Override
    public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
    }

    // Frame: 0xAA header, four data bytes, then an XOR checksum of the first five bytes
    @Override
    public void onPoll() {
        if (RingBuffer.available() < 6) return;
        // A wrong header byte, like a failed checksum, skips exactly one byte so the reader can
        // resync on the next 0xAA.
        if ((RingBuffer.peek(0) & 0xFF) != 0xAA) {
            ++RingBuffer.readIndex;
            RingBuffer.readIndex %= RingBuffer.capacity;
            return;
        }
        // For example AA A0 00 00 05 gives AA^A0 = 0A, then 0A^05 = 0F, so 0F must follow.
        byte checksum = 0;
        int i = 0;
        while (i < 5) {
            if (i == 0) {
                checksum = RingBuffer.peek(i);
            } else {
                checksum ^= RingBuffer.peek(i);
            }
            ++i;
        }
        byte endIndex = RingBuffer.peek(i);

        if (checksum == endIndex)
        {
            i = 0;
            while (i < 4) {
                RingBuffer.copy[i + 1] = RingBuffer.peek(i + 1);
                ++i;
            }
            // Copies the four data bytes into slots 1 to 4 behind a type byte of 2, then consumes
            // all six bytes (4 + 2) before parsing the 5-byte copy.
            RingBuffer.copy[0] = 2;
            RingBuffer.readIndex = (RingBuffer.readIndex + i + 2) % RingBuffer.capacity;
            parseFrame(RingBuffer.copy, 0, i + 1);
        } else {
            RingBuffer.readIndex = ++RingBuffer.readIndex % RingBuffer.capacity;
        }
    }

    @Override
    public ModuleData queryState(int id, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request req, int mode, int item) {

    }
}
