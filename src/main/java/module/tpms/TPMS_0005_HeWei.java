/*
 * Reassembles frames from the TPMS serial byte stream and turns those of type 0x20 into key
 * events. onReceive appends each read to buffer and scans for a 0x2E header. It checks each
 * frame's checksum and hands the type, length and data bytes to handleFrame, which looks the first
 * data byte up in codeTable and calls HandlerAnalysis.keyEvent. A frame cut off at the end of a
 * read is kept at index 0, with frameEnd holding its checksum index, and the next call finishes it
 * before scanning. register only replays DataCanbus.DATA, and out detaches the serial receiver.
 */
package module.tpms;

import module.canbus.DataCanbus;
import module.canbus.analysis.HandlerAnalysis;
import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.IReceiver;
import util.ModuleCallbackList;
import dev.DataDev;

import java.util.Arrays;

public class TPMS_0005_HeWei extends TpmsBase implements IReceiver {
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes in buffer.
     */
    public int length = 0;
    /**
     * Next index to examine; reset to 0 once consumed bytes are shifted out.
     */
    public int offset = 0;
    /**
     * Nonzero only between calls, holding the checksum index of an unfinished frame whose 0x2E
     * header has been moved to index 0.
     */
    public int frameEnd = 0;
    public int code = 0;

    /**
     * Row of the last codeTable match, reused when a frame with a zero state carries an unmatched
     * code; before any match it is row 0.
     */
    public int matchIndex;

    // {frame code, key code}
    public int[][] codeTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 81},
            {4, 80},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 5},
            {9, 0},
            {10, 21},
            {11, 13},
            {12, 18},
            {13, -1},
            {14, -1},
            {15, 5},
            {16, 11},
            {17, 1},
            {18, 79},
            {19, 6},
            {20, 82},
            {21, 36},
            {22, 25},
            {23, 38},
            {24, 55},
            {25, -1},

    };

    @Override
    public void in() {

    }

    @Override
    public void out() {
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    /**
     * offset points at the type byte, so data byte 0 at offset + 2 is the frame code and data byte
     * 1 at offset + 3 is the state. length is the payload length + 2, so at least two data bytes
     * are needed.
     */
    public void handleFrame(byte[] buffer, int offset, int length) {
        if (length < 4 || offset < 0 || offset + 3 >= buffer.length) {
            return;
        }
        if (buffer[offset] == 0x20) {
            byte codeByte = buffer[offset + 2];
            byte state = buffer[offset + 3];
            this.code = codeByte & 0xFF;

            int i = 0;
            // After the loop, i equals codeTable.length when no row matches. Example: code 3 stops
            // at row 2, giving key code 81.
            for (; i < codeTable.length; i++) {
                if (code == codeTable[i][0]) {
                    if (code != 0) {
                        matchIndex = i;
                    }
                    break;
                }
            }
            // A nonzero state sends the matched key code with 0 and does nothing for an unknown
            // code. A zero state sends the key of matchIndex with 1, so an unknown code repeats
            // the last matched key.
            if ((state & 0xFF) != 0) {
                if (i < codeTable.length) {
                    HandlerAnalysis.keyEvent(codeTable[i][1], 0);
                }
            } else {
                // falls back to the last non-zero match
                if (i <= codeTable.length) {
                    HandlerAnalysis.keyEvent(
                            codeTable[matchIndex][1]
                            , 1);
                }
            }
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }

        // Longer reads are fed back in 1024-byte slices, so each recursive call fits the buffer.
        if (bytes.length > buffer.length) {
            for (int start = 0; start < bytes.length; start += buffer.length) {
                onReceive(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + buffer.length)));
            }
            return;
        }

        if (length + bytes.length > 1024) {
            length = 0;
            offset = 0;
            frameEnd = 0;
        }
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;

        int i;
        // finish a frame left incomplete by the previous call
        if (frameEnd != 0) {
            if (frameEnd >= length) {
                return;
            }

            byte ps = buffer[1];

            for (i = 2; i < frameEnd; i++) {
                ps += buffer[i];
            }
            // XOR with 0xFF is the bitwise NOT of the byte sum of the type, length and data bytes.
            byte cs = (byte) ((ps ^ 0xFF));
            byte ecs = buffer[frameEnd];
            boolean checked = cs == ecs;

            if (checked) {
                handleFrame(buffer, 1, frameEnd - 1);
                // Scanning resumes directly after the checksum. A bad checksum resumes just after
                // the header, at index 1.
                offset = frameEnd + 1;
            } else {
                offset = 1;
            }

            frameEnd = 0;
        }

        // frames start with 0x2e, followed by a byte and the payload length
        for (; offset < length - 2; offset++) {
            // The loop stops two bytes short of length, so the type and length bytes after a
            // header are in range.
            byte b = buffer[offset];
            if (b == 0x2e) {
                frameEnd = buffer[offset + 2] & 0xff;
                // The checksum index is header + 3 + payload length. Example: a header at 5 with
                // length 2 gives 10.
                frameEnd += offset + 3;
                if (frameEnd >= length) {
                    // Made relative to the header, which the shift below moves to index 0.
                    frameEnd -= offset;
                    break;
                }

                byte ps = buffer[offset + 1];

                for (int k = offset + 2; k < frameEnd; k++) {
                    ps += buffer[k];
                }
                byte cs = (byte) ((ps ^ 0xFF));
                byte ecs = buffer[frameEnd];
                boolean checked = cs == ecs;

                if (checked) {
                    handleFrame(buffer, offset + 1, frameEnd - offset - 1);
                    // The loop's offset++ then steps past the checksum. A bad checksum skips the
                    // header and type bytes.
                    offset = frameEnd;
                } else {
                    offset++;
                }
                frameEnd = 0;
            }
        }

        // offset is 0 only when fewer than three bytes are buffered or an unfinished frame already
        // starts at index 0, so nothing needs shifting.
        if (offset == 0) {
            return;
        }
        int remaining = length - offset;
        length = remaining;
        if (remaining != 0) {
            System.arraycopy(buffer, offset, buffer, 0, remaining);
        }
        offset = 0;
    }

    @Override
    public ModuleObject get(int key, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int key, int[] ints, float[] floats, String[] strings) {

    }

    /**
     * Replays DataCanbus.DATA[key] to request only; out-of-range keys are ignored.
     */
    @Override
    public void register(IModuleCallback request, int key, int enabled) {
        if (key < 0 || key >= DataCanbus.DATA.length) {
            return;
        }
        ModuleCallbackList.update(request, key, DataCanbus.DATA[key]);
    }
}
