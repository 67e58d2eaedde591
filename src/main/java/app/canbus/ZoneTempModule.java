/*
 * Turns type-80 CAN frames into key states while the bus is enabled; its other entry points do
 * nothing or return null. The status byte is looked up in codeTable, the matched row is held in
 * tableIndex, and a frame whose byte 3 is zero releases it.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import bus.BusBuffer;
import bus.CanResult;

public class ZoneTempModule extends BaseModule {
    /**
     * Column 0 is a status byte and column 1 the key code; status 0 has no row.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 27}, new int[]{4, 28}, new int[]{5, 2}, new int[]{6, 13}};
    public int statusCode = 0;
    /**
     * 255 marks that no key is pending.
     */
    public int tableIndex = 255;

    @Override // app.canbus.BaseModule
    public void onInit() {
    }

    @Override // app.canbus.BaseModule
    public CanResult queryState(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int command, int[] values, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer buf, int type, int mask) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 80:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                this.statusCode = data[offset + 2] & 255;
                boolean matched = false;
                int i = 0;
                // tableIndex moves only on a match, so a release frame with status 0 still finds
                // the earlier key.
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    }
                    if (this.statusCode != this.codeTable[i][0]) {
                        i++;
                    } else {
                        if (this.statusCode != 0) {
                            this.tableIndex = i;
                        }
                        matched = true;
                        break;
                    }
                }
                // Example: status 3 with byte 3 = 1 stores row 2 and sets key 27 to 0; a later
                // frame with byte 3 = 0 sets key 27 to 1 and resets tableIndex to 255.
                if ((data[offset + 3] & 255) != 0) {
                    if (matched && this.tableIndex < this.codeTable.length) {
                        CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 0);
                        return;
                    }
                    return;
                }
                if (this.tableIndex < this.codeTable.length && this.tableIndex != 255) {
                    CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 1);
                }
                this.tableIndex = 255;
                return;
            default:
                return;
        }
    }
}
