/*
 * Reads framed bytes from a shared ring buffer on a repeating poll task, checks each frame's
 * checksum, and hands the payload to parseFrame as a packet of length, command and data.
 * parseFrame decodes two commands: 0x72 carries a key code, mapped through the table into press
 * and release events, plus eight bytes scaled into air control levels; 0x73 carries flag bits, two
 * temperature bytes, fan speed and an optional extra temperature byte, all forwarded as numbered
 * parameters. onInit must run first to register the poll task, and onRelease removes it. lastSlot
 * links successive 0x72 frames so a release can name the key pressed earlier.
 */
package app.canbus;

import android.os.SystemProperties;
import app.ipc.CanbusMessages;

public class CanbusHandler9 extends BaseModule {
    /**
     * Index into table of the key last reported pressed, or 255 once its release has been sent.
     */
    public int lastSlot;
    /**
     * Latest raw key code taken from a 0x72 frame; a zero code is handled as a release.
     */
    public int key8 = 255;
    // Raw key code from the frame -> key id sent to CanbusKeys
    public int[][] table = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 0xC},
            {0x05, 0x12},
            {0x06, 0x1A},
            {0x08, 3},
            {0x09, 4},
            {0x0A, 2},
            {0x0D, 0x20},
            {0x0E, 0x21},
            {0x0F, 0x1D}
    };
    /**
     * Registered with CanbusKeys in onInit so onPoll runs repeatedly; the same instance must be
     * passed to removeTask.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler9.this.onPoll();
        }
    };

    /**
     * Scales a byte to 0..9 in steps of 25, except 250..255, which give 15 rather than 10; for
     * example 100 gives 4 and 250 gives 15.
     */
    public static int toLevel(int raw) {
        int val = (raw & 0xFF) / 25;
        return val >= 10 ? 15 : val;
    }

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.mode = 0;
        cfg.inputEnabled = 1;
        cfg.outputEnabled = 1;
        cfg.extraFlags = 0;
        // The ring buffer is cleared and polling starts only when the bus is enabled; onRelease
        // checks the same flag before removing the task.
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.addTask(this.pollTask);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.removeTask(this.pollTask);
        }
    }

    @Override
    public void parseFrame(byte[] buf, int offset, int length) {
        // Offsets below assume buf[offset] is the length byte and buf[offset+1] the command, as
        // built by sendPacket.
        if (buf == null || offset < 0 || length < 2 || offset + length > buf.length) {
            return;
        }
        byte subCmd = buf[offset + 1];
        if (subCmd != 0x73) {
            // More than 15 bytes are required because bytes 4 through 15 are read.
            if (subCmd == 0x72 && length > 15 && CanBusState.isEnabled()) {
                CanbusFactory.sendSteerAngleMagnitude15(buf[offset + 7], buf[offset + 6], false, 7800);
                key8 = buf[offset + 4] & 0xFF;
                int idx = 0;
                // Linear search; idx ends at table.length when the code is not listed, so an
                // unlisted nonzero code sends nothing and leaves lastSlot unchanged.
                while (idx < table.length && key8 != table[idx][0]) {
                    idx++;
                }
                if (key8 != 0 && idx < table.length) {
                    lastSlot = idx;
                }
                // A press sends the mapped id with 0; a zero code sends the remembered key with 1
                // and then sets lastSlot to 255, so further zero frames send nothing.
                if (key8 != 0) {
                    if (idx < table.length) {
                        CanbusKeys.sendKey(table[idx][1], 0);
                    }
                } else {
                    int last = lastSlot;
                    if (last < table.length && last != 255) {
                        CanbusKeys.sendKey(table[last][1], 1);
                    }
                    lastSlot = 255;
                }
                // Each of bytes 8 to 15 is scaled by toLevel before being stored.
                AppContext.AirControl.setByte8Level(toLevel(buf[offset + 8] & 0xFF));
                AppContext.AirControl.setByte9Level(toLevel(buf[offset + 9] & 0xFF));
                AppContext.AirControl.setByte10Level(toLevel(buf[offset + 10] & 0xFF));
                AppContext.AirControl.setByte11Level(toLevel(buf[offset + 11] & 0xFF));
                AppContext.AirControl.setByte12Level(toLevel(buf[offset + 12] & 0xFF));
                AppContext.AirControl.setByte13Level(toLevel(buf[offset + 13] & 0xFF));
                AppContext.AirControl.setByte14Level(toLevel(buf[offset + 14] & 0xFF));
                AppContext.AirControl.setByte15Level(toLevel(buf[offset + 15] & 0xFF));
            }
        } else {
            // Bytes up to offset+6 are read, so shorter packets are ignored.
            if (length < 7) {
                return;
            }
            HexFormatter.dump(buf, offset, length);
            byte b2 = buf[offset + 2];
            // Bits 4-5 together, then bits 3 and 2 of byte 2, become parameters 12, 13 and 14.
            CanbusFactory.sendParam(12, (b2 & 0x30) == 0 ? 0 : 1);
            CanbusFactory.sendParam(13, (b2 >> 3) & 1);
            CanbusFactory.sendParam(14, (b2 >> 2) & 1);
            byte b3 = buf[offset + 3];
            // Bits 6-7 together, then bits 5 and 4 of byte 3, become parameters 11, 16 and 65.
            CanbusFactory.sendParam(11, (b3 & 0xC0) == 0 ? 0 : 1);
            CanbusFactory.sendParam(16, (b3 >> 5) & 1);
            CanbusFactory.sendParam(65, (b3 >> 4) & 1);
            // When the property is set, byte 5 feeds parameter 27 and byte 4 feeds parameter 28.
            boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            byte leftTemp = buf[offset + 4];
            byte rightTemp = buf[offset + 5];
            if (reverseTemp) {
                leftTemp = buf[offset + 5];
                rightTemp = buf[offset + 4];
            }
            // 0xFF sends -3, 0 sends -1 and 1 sends -2; otherwise the low seven bits count tens
            // and the top bit adds 5, so 0x96 gives 22*10+5 = 225.
            if (leftTemp != -1) {
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (leftTemp == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else {
                    int tempVal = ((leftTemp >> 7) & 1) * 5 + (leftTemp & 0x7F) * 10;
                    CanbusFactory.sendParam(27, tempVal);
                }
            } else {
                CanbusFactory.sendParam(27, -3);
            }
            if (rightTemp != -1) {
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else if (rightTemp == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else {
                    int tempVal = ((rightTemp >> 7) & 1) * 5 + (rightTemp & 0x7F) * 10;
                    CanbusFactory.sendParam(28, tempVal);
                }
            } else {
                CanbusFactory.sendParam(28, -3);
            }
            byte b6 = buf[offset + 6];
            CanbusFactory.sendParam(20, (b6 >> 6) & 1);
            CanbusFactory.sendParam(19, (b6 >> 5) & 1);
            CanbusFactory.sendParam(18, (b6 >> 4) & 1);
            // The low nibble is capped at 7, so 0x0C sends 7.
            int fanSpeed = b6 & 0x0F;
            CanbusFactory.sendParam(21, fanSpeed > 7 ? 7 : fanSpeed);
            if (CanBusState.isEnabled() && length > 8) {
                // Multiplying by 255 equals negating modulo 256, so these tests read the negated
                // byte; its low seven bits map around 40 in steps of 10, so 45 gives 1050 and 30
                // gives 900, and only results above 600 are stored.
                if (((buf[offset + 8] * 255) & 0x80) != 0) {
                    int val255 = (buf[offset + 8] * 255) & 0x7F;
                    int temp = val255 >= 40 ? ((val255 - 40) * 10) + 1000 : 1000 - ((40 - val255) * 10);
                    if (temp > 600) {
                        AppContext.AirControl.setTemperatureValue(temp);
                    }
                } else {
                    AppContext.AirControl.setTemperatureValue(0);
                }
            }
        }
    }

    @Override
    public void sendValues(int type, int[] intArray, float[] floatArray, String[] stringArray) {
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request callback, int index, int param) {
        // Indexes 0 to 97 send their stored slot value to the callback; any other index is
        // ignored.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(callback, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        return null;
    }

    // Frame layout: 0x55 0xAA length cmd data[length] checksum
    @Override
    public void onPoll() {
        // At least 5 bytes are needed for a frame with no data: two header bytes, length, command
        // and checksum.
        int available = RingBuffer.available() & 0xFF;
        if (available >= 5) {
            int b0 = RingBuffer.peek(0) & 0xFF;
            int b1 = RingBuffer.peek(1) & 0xFF;
            if (b0 == 0x55 && b1 == 0xAA) {
                byte length = RingBuffer.peek(2);
                char cmd = (char) RingBuffer.peek(3);
                // A length byte of 0x80 or more reads as negative, so one byte is dropped to
                // resync.
                if (length < 0) {
                    RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                    return;
                }
                // An incomplete frame stays in the buffer until a later poll.
                if (length + 5 > available) {
                    return;
                }
                // The sum covers command, length and every data byte as signed values, using the
                // negated first byte.
                int sum = cmd + length;
                RingBuffer.count = sum;
                int pos = 0;
                while (pos < length) {
                    RingBuffer.copy[pos] = RingBuffer.peek(pos + 4);
                    if (pos == 0) {
                        // The first data byte is sent negated
                        sum += (byte) ((byte) ~RingBuffer.copy[pos] + 1);
                        RingBuffer.copy[pos] = (byte) ((byte) ~RingBuffer.copy[pos] + 1);
                    } else {
                        sum += RingBuffer.copy[pos];
                    }
                    pos++;
                }
                byte checksum = (byte) (RingBuffer.peek(pos + 4) & 0xFF);
                // The expected checksum is the complement of the low byte of sum minus one.
                int computed = (byte) (~((sum - 1) & 0xFF));
                if (checksum == computed) {
                    sendPacket(RingBuffer.copy, 0, length, cmd);
                    // A valid frame consumes length+5 bytes; a mismatch or bad header skips only
                    // one byte, so the next poll searches for 0x55 0xAA from the following
                    // position, and each poll handles at most one frame.
                    RingBuffer.readIndex = (RingBuffer.readIndex + length + 5) % RingBuffer.capacity;
                } else {
                    RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
                }
            } else {
                RingBuffer.readIndex = (RingBuffer.readIndex + 1) % RingBuffer.capacity;
            }
        }
    }

    /**
     * Rebuilds the payload as length, command and data, then passes it to parseFrame; data is
     * copied from the start of buf.
     */
    public void sendPacket(byte[] buf, int offset, int length, int cmd) {
        byte[] pkt = new byte[length + 2];
        pkt[0] = (byte) length;
        pkt[1] = (byte) cmd;
        for (int i = 0; i < length; i++) {
            pkt[i + 2] = buf[i];
        }
        parseFrame(pkt, 0, pkt.length);
    }
}
