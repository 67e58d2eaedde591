/*
 * Collects byte chunks from onReceive into a fixed 1024-byte buffer, cuts them into frames, checks
 * a one-byte checksum, and decodes key and name messages. A frame is 0x2E, a type byte, a length
 * N, N data bytes and a checksum. The checksum is the inverted 8-bit sum of the type, length and
 * data bytes. parseFrame gets the offset of the type byte and N+2 as the length. A frame that is
 * cut off is moved to the front of the buffer and finished on a later call through expectedEnd.
 */
package app.canbus;

import app.ObjApp;
import util.IReceiver;
import util.Print;
import app.canbus2.CanbusKeys;
import java.util.Arrays;
import util.log.LogType;

public class ObdDecoder extends BaseModule implements IReceiver {

    /**
     * Rows of {command byte, key value}. Commands 0x1e, 0x1f, 0x22 and 0x23 are handled separately
     * by count, not through this table.
     */
    public int[][] keymaps = {{0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x06, 12},
            {0x07, 2},
            {0x10, 9},
            {0x11, 6},
            {0x12, 54},
            {0x13, 12},
            {0x14, 27},
            {0x15, 28},
            {0x16, 21},
            {0x17, 0},
            {0x18, 1},
            {0x19, 54},
            {0x1a, 18},
            {0x1b, 55},
            {0x1c, 38},
            {0x1d, 53},
            {0x1e, 7},
            {0x1f, 8},
            {0x22, 27},
            {0x23, 28},

    };
    public int command = 0;
    /**
     * Row of the key currently held, or 0xff when none is held.
     */
    public int matchIndex = 0xff;
    /**
     * Nonzero while a press is active. It blocks repeated press events until repeatTask resets it
     * or a release arrives.
     */
    public byte repeatCount = 0;
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // A press sets the count to 1. The task then removes itself and resets the count on
            // its fifth run, when the count passes 5.
            if (++repeatCount > 5) {
                CanbusKeys.removeFromQueue(repeatTask);
                repeatCount = 0;
            }
        }
    };
    // 可以根据需要调整缓冲区大小
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0; // 当前缓冲区中的数据长度
    public int scanPos = 0; // 当前处理的位置
    public int expectedEnd = 0; // 预期的帧结束位置

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.typeE = 0;
        settings.typeF = 0;
        settings.typeG = 0;
        settings.typeH = 0;
    }


    /**
     * Here offset points at the type byte. The command byte is at offset+2 and its value is at
     * offset+3.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int dex = offset;
        switch (frame[dex]) {
            case 0x21:
                int obdvalue = frame[dex + 3] & 255;
                command = frame[dex + 2] & 255;

                int j = 0;
                for (j = 0; j < keymaps.length; j++) {
                    if (command != keymaps[j][0]) {
                        continue;
                    } else {
                        if (command != 0) {
                            matchIndex = j;
                        }

                        break;
                    }
                }

                switch (command) {
                    case 0x1e:
                        // Sends the key press value times and then one release, e.g. a value of 3
                        // gives three presses of key 7 and one release.
                        for (int i = 0; i < obdvalue; i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;

                    case 0x1f:
                        for (int i = 0; i < obdvalue; i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 0x22:
                        for (int i = 0; i < obdvalue; i++) {
                            CanbusKeys.sendKey(27, 0);
                        }
                        CanbusKeys.sendKey(27, 1);

                        break;
                    case 0x23:
                        for (int i = 0; i < obdvalue; i++) {
                            CanbusKeys.sendKey(28, 0);
                        }
                        CanbusKeys.sendKey(28, 1);
                        break;
                    default:
                        if (obdvalue != 0) {
                            if (j < keymaps.length) {
                                // Only the first nonzero frame of a hold sends a press. Later
                                // frames are ignored while repeatCount is nonzero.
                                if (repeatCount == 0) {
                                    repeatCount++;
                                    CanbusKeys.sendKey(keymaps[j][1], 0);
                                    CanbusKeys.addToQueue(repeatTask);
                                }
                            }
                        } else {
                            // A zero value releases the remembered key and stops the repeat task.
                            // An unknown command leaves matchIndex as it was.
                            if (matchIndex < keymaps.length && matchIndex != 0xff) {
                                CanbusKeys.sendKey(keymaps[matchIndex][1], 1);
                                CanbusKeys.removeFromQueue(repeatTask);
                                repeatCount = 0;
                            }
                            matchIndex = 0xff;
                        }
                        break;
                }
                break;

            case 0x7F:
                // The name is the N data bytes after the length byte, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, len - 2));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {

    }

    /**
     * Can be called with partial frames or several frames at once. State kept in buffer,
     * bufferLength, scanPos and expectedEnd carries across calls.
     */
    @Override
    public void onReceive(byte[] bytes) {
        // Input longer than the buffer is fed back in buffer-sized pieces, in order.
        if (bytes != null && bytes.length > buffer.length) {
            for (int start = 0; start < bytes.length; start += buffer.length) {
                onReceive(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + buffer.length)));
            }
            return;
        }
        if (bytes != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(bytes, 0, bytes.length));
        }

        byte header = 0x2E; // '.'

        // A null or empty chunk is ignored.
        if (bytes != null && bytes.length > 0) {
            // 检查当前缓冲区剩余空间
            if (bufferLength + bytes.length > 1024) {
                // 空间不足，重置缓冲区
                bufferLength = 0;
                // When the data would overflow the buffer, all buffered bytes are dropped,
                // including a pending partial frame.
                scanPos = 0;
                expectedEnd = 0;
            }
            // 将新收到的字节数据添加到缓冲区
            System.arraycopy(bytes, 0, buffer, bufferLength, bytes.length);
            bufferLength += bytes.length;

            // 如果有等待处理的帧（已移到缓冲区开头），先检查是否已经接收完整
            if (expectedEnd != 0) {
                // A pending frame has its header at index 0 and its checksum position in
                // expectedEnd, so it waits until that byte has arrived.
                if (expectedEnd >= bufferLength) {
                    // 数据仍不完整，等待更多数据
                    return;
                }
                byte parity = buffer[1];
                for (int scan = 2; scan < expectedEnd; scan++) {
                    parity += buffer[scan];
                }
                parity = (byte)~parity;
                if (parity == buffer[expectedEnd]) {
                    // 奇偶校验通过，处理该帧
                    parseFrame(buffer, 1, (buffer[2] & 0xFF) + 2);
                    // Together with the += 1 at the end of the loop, scanning resumes at
                    // expectedEnd+2 after a good frame, or at index 3 after a bad checksum.
                    scanPos = expectedEnd + 1;
                } else {
                    // 校验失败，丢弃当前帧
                    scanPos = 2;
                }
                expectedEnd = 0;
            }

            // 扫描新的帧
            int scanLimit = bufferLength - 2;
            // Stops two bytes short of the end, so the type and length bytes after a header are
            // always present. Those last bytes are kept for the next call.
            while (scanPos < scanLimit) {
                if (buffer[scanPos] == header) {
                    if (expectedEnd > 512) {
                        expectedEnd = 0;
                    } else {
                        // Index of the checksum byte: header plus N+2 bytes on, e.g. N = 2 at
                        // position 10 gives 15.
                        expectedEnd = scanPos + (buffer[scanPos + 2] & 0xFF) + 3;
                        if (expectedEnd >= bufferLength) {
                            // 帧不完整，记录相对于帧头的结束位置
                            expectedEnd -= scanPos;
                            break;
                        }
                        // The type, length and data bytes are summed in 8 bits and then inverted.
                        byte parity = buffer[scanPos + 1];
                        for (int scan = scanPos + 2; scan < expectedEnd; scan++) {
                            parity += buffer[scan];
                        }
                        parity = (byte)~parity;
                        if (parity == buffer[expectedEnd]) {
                            parseFrame(buffer, scanPos + 1, (buffer[scanPos + 2] & 0xFF) + 2);
                            // Together with the += 1 below, this moves past the checksum. After a
                            // failed check the scan goes on two bytes after the header.
                            scanPos = expectedEnd;
                        } else {
                            scanPos += 1;
                        }
                        expectedEnd = 0;
                    }
                }
                scanPos += 1;
            }

            // 移除已处理的数据
            if (scanPos != 0) {
                // Moves the unscanned bytes, including a partial frame, to the front, so each call
                // starts scanning from index 0.
                bufferLength -= scanPos;
                if (bufferLength != 0) {
                    System.arraycopy(buffer, scanPos, buffer, 0, bufferLength);
                }
                scanPos = 0;
            }
        }
    }
}
