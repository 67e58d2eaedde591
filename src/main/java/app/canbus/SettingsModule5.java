/*
 * Turns incoming frames into key events, climate levels, single-bit flag parameters, a steering
 * angle and a display name, with parseFrame choosing the handling by the first byte of each frame.
 * Key frames are matched against codeTable and turned into press and release pairs, and
 * selectedIndex carries the matched row from the press frame to the release frame. onInit
 * registers the shared CommandPackets.repeatStartTask on the event bus. onRelease unregisters it
 * and cancels CommandPackets.repeatTask, so the two calls belong together. queryState and
 * sendValues do no work here.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

public class SettingsModule5 extends BaseModule {
    /**
     * Unsigned key code taken from the most recent key frame.
     */
    public int lastCode = 0;
    /**
     * Row of codeTable stored by the last press; a release resets it to 255, which means no press
     * is pending. It starts at 0.
     */
    public int selectedIndex;
    /**
     * Each row maps an incoming key code (column 0) to the key value given to CanbusKeys.sendKey
     * (column 1). Lookups scan the rows in order and stop at the first match.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 13}, new int[]{6, 5}, new int[]{7, 29}, new int[]{8, 31}, new int[]{9, 30}};

    @Override // app.canbus.BaseModule
    public void onInit() {
        ChannelTable.EventBus.subscribe(CommandPackets.repeatStartTask, 1);
        this.settings.packageNames = null;
        this.settings.priority = 1;
        this.settings.flags = 0;
        this.settings.lockCount = 0;
        this.settings.delay = 0;
        this.settings.idleState = 0;
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int id) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int slot, int[] intVals, float[] floatVals, String[] strVals) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is masked to 0–255, so type values above 127 compare as unsigned numbers.
        switch (data[offset] & 255) {
            case 33: {
                byte steeringCode = data[offset + 2];
                byte action = data[offset + 3];
                this.lastCode = steeringCode & 255;
                // Look up the received key code in the table
                int idx = 0;
                // Linear scan. If no row matches, idx ends equal to codeTable.length, and the
                // press branch uses that as its "not found" test. A code of 0 never updates
                // selectedIndex.
                while (idx < this.codeTable.length) {
                    if (this.lastCode == this.codeTable[idx][0]) {
                        if (this.lastCode != 0) {
                            this.selectedIndex = idx;
                        }
                        break;
                    }
                    idx++;
                }
                int action2 = action & 255;
                // Action 1 is a press, and the matched key is sent with 0. Example: code 3 matches
                // row 2, so the call is sendKey(4, 0). Action values other than 0 and 1 are
                // ignored.
                if (action2 == 1) {
                    if (idx < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[idx][1], 0);
                    }
                } else if (action2 == 0) {
                    // Action 0 is a release. It sends the key stored by the last press with 1 and
                    // then sets selectedIndex to 255, so a second release in a row sends nothing.
                    if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                }
                break;
            }
            case 34:
                MainControl.setFanLevel(CommandPackets.encodeSensor(data[offset + 2] & 255));
                MainControl.setAirFlow(CommandPackets.encodeSensor(data[offset + 3] & 255));
                MainControl.setRearLevel(CommandPackets.encodeSensor(data[offset + 4] & 255));
                MainControl.setTempLevel(CommandPackets.encodeSensor(data[offset + 5] & 255));
                break;
            case 35:
                int lvA = data[offset + 2] & 255;
                int lvB = data[offset + 3] & 255;
                int lvC = data[offset + 4] & 255;
                int lvD = data[offset + 5] & 255;
                // When all four levels are zero, the AC flag is switched off. Otherwise the flag
                // is switched on only if the levels differ from those stored from the previous
                // frame and sourceLocked is 0. In that case a countdown of 4 is also started
                // through countdownTask.
                if (lvA == 0 && lvB == 0 && lvC == 0 && lvD == 0) {
                    MainControl.setAcEnabled(0);
                } else if (CommandPackets.lastLevelA != lvA || CommandPackets.lastLevelB != lvB || CommandPackets.lastLevelC != lvC || CommandPackets.lastLevelD != lvD) {
                    if (DataState.sourceLocked == 0) {
                        MainControl.setAcEnabled(1);
                        CommandPackets.countdown = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                }
                // The levels are stored after the comparison so that the next frame is compared
                // against this one. Storing them first would hide every change.
                CommandPackets.lastLevelA = lvA;
                CommandPackets.lastLevelB = lvB;
                CommandPackets.lastLevelC = lvC;
                CommandPackets.lastLevelD = lvD;
                MainControl.setZoneLevelA(CommandPackets.encodeSensor(data[offset + 2] & 255));
                MainControl.setZoneLevelB(CommandPackets.encodeSensor(data[offset + 3] & 255));
                MainControl.setZoneLevelC(CommandPackets.encodeSensor(data[offset + 4] & 255));
                MainControl.setZoneLevelD(CommandPackets.encodeSensor(data[offset + 5] & 255));
                break;
            case 40:
                byte i = data[offset + 2];
                // With reverseFlag 0, bit 7 goes to parameter 2 and bit 6 to parameter 1;
                // otherwise the two are swapped. Bits 5, 4, 2 and 3 go to parameters 4, 3, 0 and 5
                // in both cases. Example: 0xA0 without reverse gives 1 for parameter 2, 0 for
                // parameter 1 and 1 for parameter 4.
                if (CanBusState.reverseFlag == 0) {
                    int v = (i >> 7) & 1;
                    CanbusFactory.sendParam(2, v << 0);
                    int v2 = (i >> 6) & 1;
                    CanbusFactory.sendParam(1, v2 << 0);
                } else {
                    int v3 = (i >> 6) & 1;
                    CanbusFactory.sendParam(2, v3 << 0);
                    int v4 = (i >> 7) & 1;
                    CanbusFactory.sendParam(1, v4 << 0);
                }
                int v5 = (i >> 5) & 1;
                CanbusFactory.sendParam(4, v5 << 0);
                int v6 = (i >> 4) & 1;
                CanbusFactory.sendParam(3, v6 << 0);
                int v7 = (i >> 2) & 1;
                CanbusFactory.sendParam(0, v7 << 0);
                int v8 = (i >> 3) & 1;
                CanbusFactory.sendParam(5, v8 << 0);
                break;
            case 48:
                CanbusFactory.sendSteerAngleMagnitude15(data[offset + 2], data[offset + 3], false, 540);
                break;
            case 127:
                // The name is the frame payload after the two header bytes, decoded with the
                // platform default charset. The MCU message is sent after every name update.
                String display = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(display);
                SerialDeviceSetup.sendMcuData(227, 143, 2, 1, 0);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        ChannelTable.EventBus.unsubscribe(CommandPackets.repeatStartTask);
        CanbusKeys.removeCallbacks(CommandPackets.repeatTask);
    }

    @Override // app.canbus.BaseModule
    public void onRequest(Request request, int slotIndex, int callbackId) {
        // Only slots 0–6 are answered; requests for any other index get no reply.
        if (slotIndex >= 0 && slotIndex < 7) {
            ModuleCallbackList.sendInts(request, slotIndex, CanBusState.slotValues[slotIndex]);
        }
    }
}
