/*
 * Decodes frames whose second byte picks the kind. Steering-key frames become press and release
 * events through ControlHub. One climate frame is unpacked bit by bit into numbered CanbusFactory
 * parameters, and a text frame sets the display name. Between frames the only state kept is the
 * keyMap row of the last pressed key, so that a later zero key byte can release it.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AudioControl;

public class CarSecondaryModule extends BaseModule {

    public int keyCode = 255;
    /**
     * Each row maps a key byte from the frame (first column) to the key id given to
     * ControlHub.sendKey (second column); a key byte with no row still updates keyCode but sends
     * nothing on press.
     */
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}};
    /**
     * Row index in keyMap of the key being held; 255 means none, and parseFrame resets it to 255
     * after every release.
     */
    public int pressedKeyIndex;

    @Override
    public void onInit() {
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // Kind byte is at start + 1 and the key byte at start + 4. A nonzero key byte is a press
        // and zero releases the remembered key: byte 8 matches row 5 and sends sendKey(3, 0), and
        // a following 0 sends sendKey(3, 1).
        if (data[start + 1] == (byte) 114) {
            byte b = data[start + 4];
            this.keyCode = b & 255;
            int codeFound = 0;
            // When no row matches, the search leaves codeFound equal to keyMap.length, which the
            // press branch checks before indexing.
            while (codeFound < this.keyMap.length) {
                if (this.keyCode == this.keyMap[codeFound][0]) {
                    if (this.keyCode != 0) {
                        this.pressedKeyIndex = codeFound;
                    }
                    break;
                }
                codeFound++;
            }
            if (b != (byte) 0) {
                if (codeFound < this.keyMap.length) {
                    ControlHub.sendKey(this.keyMap[codeFound][1], 0);
                }
            } else {
                if (this.pressedKeyIndex < this.keyMap.length && this.pressedKeyIndex != 255) {
                    ControlHub.sendKey(this.keyMap[this.pressedKeyIndex][1], 1);
                }
                this.pressedKeyIndex = 255;
            }
        } else if (data[start + 1] == (byte) 115) {
            byte b2 = data[start + 2];
            byte b3 = data[start + 3];
            byte b4 = data[start + 4];
            // Fields come from bytes start + 2, + 3, + 4 and + 6; byte start + 5 is not read.
            byte b5 = data[start + 6];
            // The mask after each shift drops the sign-extended bits of a negative byte, so every
            // parameter gets only its one- or two-bit field.
            CanbusFactory.sendParam(10, (b2 >> 6) & 1);
            CanbusFactory.sendParam(12, (b2 >> 4) & 3);
            CanbusFactory.sendParam(13, (b2 >> 3) & 1);
            CanbusFactory.sendParam(11, (b3 >> 6) & 1);
            CanbusFactory.sendParam(16, (b3 >> 5) & 1);
            CanbusFactory.sendParam(65, (b3 >> 4) & 1);
            int temp = b4 & 255;
            // Raw 0, 1 and 0xFF are sent as the markers -1, -2 and -3 instead of a reading; any
            // other byte goes through unsigned, e.g. 0x40 becomes 64.
            if (b4 == (byte) 0) {
                CanbusFactory.sendParam(27, -1);
            } else if (b4 == (byte) 1) {
                CanbusFactory.sendParam(27, -2);
            } else if (b4 == (byte) -1) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, temp);
            }
            CanbusFactory.sendParam(18, (b5 >> 4) & 1);
            CanbusFactory.sendParam(19, (b5 >> 5) & 1);
            CanbusFactory.sendParam(20, (b5 >> 6) & 1);
            CanbusFactory.sendParam(21, (b5 >> 0) & 15);
        } else if (data[start + 1] == (byte) -16) {
            // Text runs from start + 2 to the frame end and is decoded with the platform default
            // charset.
            CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(int codeCmd, int[] values, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(Request callback, int i, int i2) {
        // Only slots 0 to 96 get a reply; any other index is ignored.
        if (i >= 0 && i < 97) {
            AudioControl.sendInts(callback, i, CanBusState.slotValues[i]);
        }
    }

    @Override
    public ModuleData queryState(int codeCmd, int[] values, float[] floats, String[] strings) {
        return null;
    }
}
