/*
 * Maps bus frames to key press and release events and to an air-control offset; the other
 * overrides do nothing. Frame 32 looks up its code in levelTable and presses the matching key when
 * the flag byte is nonzero. A zero flag releases the key remembered in currentIndex, then sets the
 * sentinel 255 so the release is not sent again. Frame 36 turns a signed byte into an offset
 * around 1000.
 */
package app.canbus;

public class LevelMapHandler extends BaseModule {
    public int currentIndex;
    public int value = 0;
    /**
     * Column 0 is the incoming code and column 1 is the key code sent.
     */
    public int[][] levelTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {7, 13},
    };

    @Override
    public void onInit() {
    }

    @Override
    public void parseFrame(byte[] param, int offset, int length) {
        int raw;
        byte cmd = param[offset];
        switch (cmd) {
            case 32:
                if (CanBusState.isEnabled()) {
                    this.value = param[offset + 2] & 255;
                    int flagByte = param[offset + 3] & 255;
                    int j = 0;
                    while (true) {
                        if (j >= this.levelTable.length) {
                            break;
                        }
                        if (this.value != this.levelTable[j][0]) {
                            j++;
                        } else {
                            if (this.value != 0) {
                                this.currentIndex = j;
                            }
                            break;
                        }
                    }
                    // A nonzero flag byte is a press of the matched row; unmatched codes send
                    // nothing.
                    if (flagByte != 0) {
                        if (j < this.levelTable.length) {
                            BusSender.sendKeyEvent(this.levelTable[j][1], 0);
                            break;
                        } else {
                            break;
                        }
                    } else {
                        // Release the last pressed key once, then mark it as cleared
                        int i = this.currentIndex;
                        // The 255 sentinel, or any index past the table, skips the release, so a
                        // second zero-flag frame in a row sends nothing.
                        if (i < this.levelTable.length && i != 255) {
                            BusSender.sendKeyEvent(this.levelTable[i][1], 1);
                        }
                        this.currentIndex = 255;
                        break;
                    }
                }
                break;
            case 36:
                if (CanBusState.isEnabled()) {
                    int rawByte = param[offset + 2] & 255;
                    // Signed byte: steps of 10 around a base of 1000
                    if ((rawByte & 128) != 0) {
                        // Negative bytes are two's complement. For example, 0xFE becomes magnitude
                        // 2, giving 1000 - 20 = 980, and 3 gives 1030.
                        raw = 1000 - ((((~rawByte) + 1) & 255) * 10);
                    } else {
                        raw = (rawByte * 10) + 1000;
                    }
                    AppContext.AirControl.setOffsetValue(raw);
                    break;
                }
                break;
            default:
                return;
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int key, int[] intCommand, float[] floatCommand, String[] strCommand) {
        return null;
    }

    @Override
    public void sendValues(int code, int[] param, float[] floatArgs, String[] strArgs) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int command, int maskCode) {
    }
}
