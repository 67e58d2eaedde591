/*
 * Decodes incoming bus frames, keyed by the byte after offset, into numbered parameters, a
 * steering angle and key events, and sends one command out through CanSender. Frames 17 and 33
 * look up a code in acTable or seatTable. On first sight of a code they send its key with argument
 * 0 and start pressTask, and a later frame with code 0 sends the same key with argument 1 and
 * stops the task. pressCount is shared by both frame types and pressTask, so a press held in one
 * blocks a new press in the other until it is cleared. registerCallbackWithMask replays
 * CarConfig.slotValues for indexes 0 to 101.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.util.AudioControl;
import protocol.CanSender;

public class ClimateProtocol extends BaseModule {
    /**
     * Frame 17 codes in column 0 and the keys sent for them in column 1.
     */
    public int[][] acTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{11, 2}};
    /**
     * Last code from frame 17; 255 until the first one arrives.
     */
    public int acMode = 255;
    /**
     * Same layout as acTable, for frame 33; codes 43 and 47 both send key 9.
     */
    public int[][] seatTable = {new int[]{2, 3}, new int[]{3, 4}, new int[]{6, 6}, new int[]{9, 12}, new int[]{43, 9}, new int[]{44, 2}, new int[]{47, 9}, new int[]{69, 7}, new int[]{70, 8}};
    public int seatMode = 255;
    /**
     * 0 means no press in progress. A press sets it to 1 and pressTask advances it.
     */
    public byte pressCount = 0;
    public Runnable pressTask = new Runnable() { // from class: app.canbus.ClimateProtocol.1
        @Override // java.lang.Runnable
        public void run() {
            ClimateProtocol climateProtocol = ClimateProtocol.this;
            byte count = climateProtocol.pressCount;
            climateProtocol.pressCount = (byte) (count + 1);
            if (climateProtocol.pressCount > 5) {
                ControlHub.CanbusKeys.stopTask(getPressTask(climateProtocol));
                ClimateProtocol.this.pressCount = (byte) 0;
            }
        }
    };

    /**
     * Rows of the held keys in acTable and seatTable; a release sets them to 255 to mark that no
     * key is held.
     */
    public int acIndex;
    public int seatIndex;

    public static Runnable getPressTask(ClimateProtocol climateProtocol) {
        return climateProtocol.pressTask;
    }

    public ClimateProtocol() {
    }

    @Override // app.canbus.BaseModule
    public CanbusMessages.ModuleData queryState(int cmd, int[] values, float[] floats, String[] strings) {
        // No query is answered; every call returns null.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.mode = 1;
        moduleConfig.enabledFlag = 1;
        moduleConfig.showFlag = 1;
        moduleConfig.resetFlag = 0;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int cmd, int[] values, float[] floats, String[] strings) {
        // Only cmd 0 is handled, and it needs two values.
        if (cmd == 0) {
            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 110, values[0], values[1]);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] array, int offset, int length) {
        // Frame id is read one byte past offset, unlike CarSettingsProtocol, which reads it at
        // offset.
        int flags = array[offset + 1] & 255;

        switch (flags) {
            case 240:
                // Text starts two bytes past offset and spans length - 2 bytes.
                CanbusFactory.setDisplayName(new String(array, offset + 2, length - 2));
                break;
            case 17:
                int mode = array[offset + 4] & 0xFF;
                this.acMode = mode;
                int value = 0;
                int[][] acTable = this.acTable;
                while (value < acTable.length) {
                    if (mode == acTable[value][0]) {
                        // Code 0 has no row, so the search runs off the end and the else branch
                        // below releases the held key.
                        if (this.acMode != 0) {
                            this.acIndex = value;
                        }
                        break;
                    }
                    value++;
                }
                if (this.acMode != 0) {
                    // Press once, then keep the press task running until release
                    if (value < acTable.length && this.pressCount == 0) {
                        // Needing pressCount at 0 means repeated frames with the same nonzero code
                        // send no further 0 calls until the count is cleared.
                        this.pressCount = (byte) (this.pressCount + 1);
                        ControlHub.CanbusKeys.sendKey(acTable[value][1], 0);
                        ControlHub.CanbusKeys.startTask(this.pressTask);
                        break;
                    }
                } else {
                    // Sends argument 1 for the stored row and clears pressCount, which also frees
                    // a press that frame 33 would otherwise wait on.
                    if (this.acIndex < acTable.length && this.acIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(acTable[this.acIndex][1], 1);
                        ControlHub.CanbusKeys.stopTask(this.pressTask);
                        this.pressCount = (byte) 0;
                    }
                    this.acIndex = 255;
                    break;
                }
                break;
            case 26:
                byte value2 = array[offset + 3];
                // CarConfig.reverseMode swaps which of bits 7 and 6 feeds params 1 and 2.
                if (CarConfig.reverseMode == 0) {
                    CanbusFactory.sendParam(1, (value2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (value2 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (value2 >> 5) & 1);
                CanbusFactory.sendParam(4, (value2 >> 4) & 1);
                CanbusFactory.sendParam(5, (value2 >> 3) & 1);
                // The bytes at offset + 9 and offset + 8 are passed in that order.
                CanbusFactory.sendSteerAngleSigned16(array[offset + 9], array[offset + 8], true, 540);
                break;
            case 30:
                // Param 99 joins three bytes big-endian; for example 0x01, 0x00 and 0x00 give
                // 65536.
                CanbusFactory.sendParam(99, ((array[offset + 5] << 16) & 0xFF0000) | ((array[offset + 6] << 8) & 0xFF00) | (array[offset + 7] & 0xFF));
                CanbusFactory.sendParam(100, ((array[offset + 8] << 8) & 0xFF00) | (array[offset + 9] & 0xFF));
                CanbusFactory.sendParam(101, ((array[offset + 10] << 8) & 0xFF00) | (array[offset + 11] & 0xFF));
                break;
            case 33:
                // Seat codes are read two bytes past offset, and the search and press logic below
                // mirror frame 17.
                int seatMode = array[offset + 2] & 0xFF;
                this.seatMode = seatMode;
                int index = 0;
                int[][] seatTable = this.seatTable;
                while (index < seatTable.length) {
                    if (seatMode == seatTable[index][0]) {
                        if (this.seatMode != 0) {
                            this.seatIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                if (this.seatMode != 0) {
                    if (index < seatTable.length && this.pressCount == 0) {
                        this.pressCount = (byte) (this.pressCount + 1);
                        ControlHub.CanbusKeys.sendKey(seatTable[index][1], 0);
                        ControlHub.CanbusKeys.startTask(this.pressTask);
                        break;
                    }
                } else {
                    if (this.seatIndex < seatTable.length && this.seatIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(seatTable[this.seatIndex][1], 1);
                        ControlHub.CanbusKeys.stopTask(this.pressTask);
                        this.pressCount = (byte) 0;
                    }
                    this.seatIndex = 255;
                    break;
                }
                break;
            case 49:
                int flags2 = array[offset + 2];
                CanbusFactory.sendParam(10, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(11, (flags2 >> 0) & 1);
                CanbusFactory.sendParam(12, (array[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(65, (array[offset + 4] >> 4) & 1);

                // The value goes out unchanged as param 77 and also as three flags: 12 sets params
                // 18 and 20, 5 sets 19 and 20, 6 sets 19 only, 3 sets 20 only, and anything else
                // clears all three.
                int travelMode = array[offset + 6] & 255;
                CanbusFactory.sendParam(77, travelMode);

                boolean mode12 = (travelMode == 12);
                boolean mode11 = (travelMode == 5 || travelMode == 6);
                boolean mode10 = (travelMode == 3 || travelMode == 12 || travelMode == 5);

                CanbusFactory.sendParam(18, mode12 ? 1 : 0);
                CanbusFactory.sendParam(19, mode11 ? 1 : 0);
                CanbusFactory.sendParam(20, mode10 ? 1 : 0);

                CanbusFactory.sendParam(21, array[offset + 7] & 255);
                CanbusFactory.sendParam(27, array[offset + 8] & 255);
                break;
            case 120:
                // Only bit 0 of the byte nine past offset is used.
                CanbusFactory.sendParam(98, (array[offset + 9] >> 0) & 1);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(CanbusMessages.Request request, int index, int mask) {
        // Indexes outside 0 to 101 are ignored; any other index sends that CarConfig.slotValues
        // entry to the request.
        if (index < 0 || index >= 102) {
            return;
        }
        AudioControl.ModuleCallbackList.sendInts(request, index, CarConfig.slotValues[index]);
    }
}
