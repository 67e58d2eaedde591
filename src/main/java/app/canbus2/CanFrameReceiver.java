/*
 * Collects incoming byte chunks in a fixed 1024-byte buffer and scans it for 11-byte frames that
 * start with 0x55 and have 0xAA at offset 10. Each match is passed to CarConfig.frameSink. Bytes
 * that could still begin a frame are moved to the front of the buffer to wait for the next call.
 * send replaces the first value with 233, sends the frame and logs it.
 */
package app.canbus2;

import app.canbus.CarConfig;
import app.core.SystemServices;
import app.util.HexFormatter;

import util.log.LogType;

/** CAN帧接收处理 */
public class CanFrameReceiver extends CanBusHandler {

    /**
     * Positions 0 to bufferLength-1 hold bytes not yet scanned past. scanOffset is set back to 0
     * once each chunk's scanned prefix has been dropped.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int scanOffset = 0;

    @Override
    public void handleCanData(byte[] data) {
        // The base handler gets every call, including null or empty data, before the check below.
        super.handleCanData(data);
        if (data == null || data.length <= 0) {
            return;
        }
        int dataOffset = 0;
        while (dataOffset < data.length) {
            int count = Math.min(data.length - dataOffset, buffer.length - bufferLength);
            // With no room left, the buffered bytes are thrown away and the same input is copied
            // again into the emptied buffer.
            if (count <= 0) {
                bufferLength = 0;
                scanOffset = 0;
                continue;
            }
            System.arraycopy(data, dataOffset, buffer, bufferLength, count);
            bufferLength += count;
            dataOffset += count;
            if (bufferLength < 11) {
                scanOffset = 0;
            } else {
                // With bufferLength 25, offsets 0 to 14 are tested and the loop stops at 15,
                // because 15+10 is not below 25. After a match the offset still moves by only one
                // byte.
                while (scanOffset < bufferLength) {
                    // A frame starts with 0x55 and has 0xAA at offset 10
                    if (scanOffset + 10 < bufferLength) {
                        if (buffer[scanOffset] == 85 && buffer[scanOffset + 10] == -86) {
                            CarConfig.frameSink.handleFrame(buffer, scanOffset, 11);
                        }
                        scanOffset++;
                    } else {
                        break;
                    }
                }
            }

            // In the example above, bytes 15 to 24 move to the front. A frame split across two
            // calls is then found when the rest of it arrives.
            if (scanOffset != 0) {
                bufferLength -= scanOffset;
                if (bufferLength > 0) {
                    System.arraycopy(buffer, scanOffset, buffer, 0, bufferLength);
                } else {
                    bufferLength = 0;
                }
                scanOffset = 0;
            }
        }
    }

    @Override
    public void send(int... data2) {
        // data2[0] is never copied; it is replaced by 233, and the log shows only the values from
        // index 1 onward.
        int[] data = new int[data2.length];
        data[0] = 233;
        for (int i = 1; i < data2.length; i++) {
            data[i] = data2[i];
        }
        sendFrame(data);
        SystemServices.getSettingsStore().log(LogType.CANBUS, "Write---->: " + HexFormatter.format(data, 1, data2.length - 1));
    }
}
