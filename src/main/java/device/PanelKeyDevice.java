/*
 * Talks to an external key panel over serial. Panel frames are 0x2E, a marker byte, a length, data
 * and a checksum. PanelFrameParser validates them, and handleFrame turns 0x21 key frames into key
 * press and release events through keyTable. sendFrame writes frames in the same layout, and the
 * brightness observer uses it to push each changed brightness value.
 */
package device;

import android.text.format.Time;
import android.util.Log;

import app.util.HexFormatter;
import app.canbus2.CanbusKeys;
import app.settings.ChannelTable;
import app.settings.DataState;

/**
 * 外设面板按键模块
 */
public class PanelKeyDevice extends SerialPlugin<PanelKeyDevice.PanelFrameParser> {
    /**
     * Starts at 0xff, so the first observer run sends unless the brightness is already 0xff.
     */
    public int lastBrightness = 0xff;

    /**
     * Holds the keyTable row of the last matched panel code; release events send that row's key.
     */
    public int activeIndex;

    public final Runnable brightnessTask = new Runnable() {

        @Override
        public void run() {

            int s = DataState.brightness;
            if (lastBrightness != s) {
                lastBrightness = s;
                // Sends 0x2E, 0x19, 1, s, checksum: the layout the parser reads, with marker 0x19,
                // length 1 and one data byte.
                sendFrame(0x19, 1, s);
            }
        }
    };

    public PanelKeyDevice(int rxPro, int txPro) {
        super(rxPro, txPro);
        protocol = new PanelFrameParser();
        protocol.loadHeader();
        // Registered in the constructor, so brightness changes reach brightnessTask from
        // construction on.
        ChannelTable.brightnessChannel.addObserver(brightnessTask, 0);
        Log.d("LG", "PluginBBAKeyLZH");
    }

    public int panelCode = 0;
    /**
     * 外设面板按键码映射表<br>
     * {面板码, 按键值}
     */
    public int[][] keyTable = new int[][]
            {{1, 7}, {2, 8}, {3, 81}, {4, 80}, {5, 18}, {6, 12}, {7, 2}, {8, 5}, {9, 0}, {10, 21}, {11, 13},
                    {12, 18}, {13, -1}, {14, -1}, {15, 5}, {16, 11}, {17, 1}, {18, 55}, {19, 6}, {20, 82}, {21, 36},
                    {22, 25}, {23, 38}, {24, 55}, {25, -1}};

    // 帧格式：0x2E + 标记字节 + 有效数据长度 + 有效数据 + 校验
    // 校验：0xff ^ ((标记字节 + 长度 + 有效数据之和) & 0xff)

    public class PanelFrameParser extends FrameParser {
        public final int[] header7 = new int[]{0x2e};

        @Override
        public int[] getHeader() {
            return header7;
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }

        @Override
        public boolean readLength(int location) {
            if (frameLength == null) {
                // The first byte after the marker is the length; the guard keeps any value already
                // set.
                frameLength = location & 0xff;
            }
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // The marker and length count toward the sum along with the data. Example: marker
            // 0x19, length 1, data 0x80 gives s=0x9A and an expected checksum of 0x65.
            int s = (trailer & 0xff) + (frameLength & 0xff);

            for (int i = 0; i < frameLength; i++) {
                s += buffer[i] & 0xff;
            }

            int cs = (0xff ^ (s & 0xff)) & 0xff;

            return (checksum & 0xff) == cs;
        }
    }

    @Override
    public void handleFrame(int[] data) {
        Log.d("Device", String.format("55  pannel data[0]:%2X ", data[0])
                + String.format(" data[1]:%2X ", data[1])
                + String.format("data[2]:%2X", data[2]));
        // Only 0x21 frames are handled. data[2]==0 means release; any other value means press.
        if (data[0] == 0x21) {
            panelCode = data[1] & 0xff;
            boolean isUp = (data[2] & 0xff) == 0;

            int index = 0;
            // Linear search; index ends at keyTable.length when the code is not found.
            while (index < keyTable.length) {
                if (panelCode == keyTable[index][0]) {
                    // 索引记录
                    if (panelCode != 0) {
                        activeIndex = index;
                    }
                    break;
                }
                index++;
            }
            if (isUp) {
                // Up处理
                if (index > keyTable.length) {
                    return;
                }

                // Release sends the key of the last matched row with 1. If the current code is not
                // in the table, that is the previously matched key.
                CanbusKeys.sendKey(keyTable[activeIndex][1], 1);
            } else {
                // Press sends only known codes, with 0. Example: code 3 gives sendKey(81,0), and
                // its release gives sendKey(81,1).
                if (index < keyTable.length) {
                    CanbusKeys.sendKey(keyTable[index][1], 0);
                }
            }
        }
    }

    public void sendFrame(int... data) {
        // Null or empty data sends nothing.
        int len = data == null ? 0 : data.length;
        if (len == 0) {
            return;
        }
        int[] frame = new int[len + 2];
        frame[0] = 0x2e;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
            frame[i + 1] = data[i];
        }
        // The checksum is the data sum XOR 0xff. Example: data 0x19,1,0x80 sums to 0x9A, giving
        // 0x65, which matches verifyChecksum.
        frame[len + 1] = sum ^ 0xff;

        Log.e("Device", "PluginBBAKeyLZH write serial:"
                + HexFormatter.toHex(data, 0, data.length));

        if (host != null) {
            host.write(frame);
        }
    }

    public Runnable timeTask = new Runnable() {

        @Override
        public void run() {
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            // Sends the fixed data 1,2,3,4, which becomes 0x2E,1,2,3,4,0xF5 (sum 0x0A XOR 0xff).
            sendFrame(1, 2, 3, 4);
        }
    };

}
