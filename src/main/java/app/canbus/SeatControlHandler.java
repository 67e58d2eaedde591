/*
 * Maps steering-wheel key frames, marked by 1 in the byte at off itself, through valueTable into
 * press and release key states. All other entry points do nothing.
 */
package app.canbus;

// 方向盘按键处理模块
public class SeatControlHandler extends BaseModule {
    public int lastValue = 0;
    /**
     * Table index of the held key, 255 when none; it starts at 0.
     */
    public int matchedIndex;

    public int[][] valueTable = {
            {1, 7},
            {2, 8},
            {3, 27},
            {4, 28},
            {5, 18},
            {6, 12},
            {7, 13},
            {8, 18},
            {9, 26},
            {10, 34},
            {11, 35}
    };

    @Override
    public void onInit() {

    }

    @Override
    public void sendValues(int n, int[] nArray, float[] fArray, String[] stringArray) {

    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer bus, int i, int i1) {

    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // The key code is byte 2 and the state is byte 3. A non-zero state is a press, sent with
        // state 0 for a known code. A release sends the entry at matchedIndex with state 1 and
        // then resets it to 255, so a second release is ignored: code 6 sends (12, 0), then (12,
        // 1).
        if (data[off] == 1 && CanBusState.isEnabled()) {
            this.lastValue = data[off + 2] & 0xFF;
            int k = 0;
            while (k < this.valueTable.length && this.lastValue != this.valueTable[k][0]) {
                ++k;
            }
            if (this.lastValue != 0 && k < this.valueTable.length) {
                this.matchedIndex = k;
            }
            if ((data[off + 3] & 0xFF) != 0) {
                if (k < this.valueTable.length) {
                    CanCommands.BusSender.setKeyState(this.valueTable[k][1], 0);
                }
                return;
            }
            if (this.matchedIndex < this.valueTable.length && this.matchedIndex != 255) {
                CanCommands.BusSender.setKeyState(this.valueTable[this.matchedIndex][1], 1);
            }
            this.matchedIndex = 255;

        }
    }

    @Override
    public CanbusLib.CanResult queryState(int i, int[] nArray, float[] fArray, String[] stringArray) {
        return null;
    }

    @Override
    public void onRelease() {

    }
}
