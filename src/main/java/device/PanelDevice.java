/*
 * Reads front-panel frames over serial, with a single 0x2E header and an inverted additive
 * checksum, and turns key frames into key codes for CanbusKeys. The constructor installs a
 * PanelCodec and loads its header. handleFrame logs the first three payload values, maps command
 * 0x02 keys through codeTable, and decodes command 0x12 into touch coordinates that are only
 * logged.
 */
package device;

import android.util.Log;

import app.canbus2.CanbusKeys;

public class PanelDevice extends SerialPlugin<PanelDevice.PanelCodec> {

    public class PanelCodec extends FrameParser {


        public final int[] header8 = new int[]{0x2E};

        public PanelCodec() {

        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // Same rule as ControlCodec: trailer, length and data bytes are summed and the low
            // byte inverted; e.g. a sum of 0x108 keeps 0x08 and expects 0xF7.
            int value = (trailer & 0xFF) + (frameLength & 0xFF);
            for (int i = 0; i < frameLength; ++i) {
                value += buffer[i] & 0xFF;
            }
            return (checksum & 0xFF) == ((value & 0xFF) ^ 0xFF);
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }

        @Override
        public boolean readLength(int length) {

            if (frameLength == null) {
                frameLength = length & 0xFF;
            }

            return frameLength != null;
        }

        @Override
        public int[] getHeader() {
            return header8;
        }

    }

    /**
     * Row of the most recent codeTable match; it carries over between frames.
     */
    public int matchIndex;
    public int lastValue = 0;
    // Pairs of panel key code and the key code passed on
    public int[][] codeTable = new int[][]{
            {0x10, 0x15},
            {0x1E, 0x12},
            {0x1F, 0x01},
            {0x23, 0x0C},
            {0x26, 0x02},
            {0x40, 0x07},
            {0x41, 0x08},
            {0x42, 0x03},
            {0x43, 0x04},
            {0x44,   -1},
            {0x45, 0x4F},
            {0x46, 0x09},
            {0x47, 0x06},
            {0x49, 0x04},
            {0x4b, 0x05},
            {0x4d, 0x1D},
            {0x4e,   -1},
    };

    public PanelDevice(int can, int baudRate) {
        super(can, baudRate);
        protocol = new PanelCodec();
        protocol.loadHeader();
    }

    @Override
    public void handleFrame(int[] payload) {
        Log.d("Device", String.format("22  pannel data[0]:%2X ", payload[0]) + String.format(" data[1]:%2X ", payload[1]) + String.format("data[2]:%2X", payload[2]));
        switch (payload[0]) {
            case 0x02:
                int keyStatus = payload[1];
                int longStatus = payload[2];
                keyStatus = keyStatus & 0xFF;
                lastValue = keyStatus;
                int length = 0;
                // Linear search: on a match length holds the row, otherwise it ends equal to
                // codeTable.length.
                for (length = 0; length < codeTable.length; length++) {
                    if (lastValue != codeTable[length][0]) {
                        continue;
                    } else {
                        if (lastValue != 0) {
                            matchIndex = length;
                        }
                        break;
                    }
                }

                // A nonzero status byte sends the matched mapping with 0, and only when a match
                // exists; a zero one sends the mapping at matchIndex with 1, so a frame whose code
                // is absent from the table reports the last matched key. Rows mapped to -1 pass -1
                // on.
                if ((longStatus & 0xFF) != 0) {
                    if (length < codeTable.length) {
                        CanbusKeys.sendKey(codeTable[length][1], 0);
                    }
                } else {
                    if (length <= codeTable.length) {
                        CanbusKeys.sendKey(codeTable[matchIndex][1], 1);
                    }
                }
                break;
            case 0x12:    //触摸屏数据
                int state = payload[1] & 0xff;
                // Big-endian 16-bit values, e.g. bytes 0x01 and 0x90 give 400; this branch reads
                // payload up to index 9.
                int x1 = (payload[2] & 0xff) << 8 | payload[3] & 0xff;
                int y1 = (payload[4] & 0xff) << 8 | payload[5] & 0xff;
                int x2 = (payload[6] & 0xff) << 8 | payload[7] & 0xff;
                int y2 = (payload[8] & 0xff) << 8 | payload[9] & 0xff;

                Log.d("Device", String.format("touch state =%2X ", state) + String.format(" x1=%2X ", x1) + String.format(" y1=%2X", y1) + String.format(" x2=%2X", x2) + String.format(" y2=%2X", y2));

                break;
        }
    }

}
