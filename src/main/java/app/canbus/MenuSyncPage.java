/*
 * Relays key frames and one parameter from the MCU link, and resends a channel frame through
 * CommandPackets whenever AC, volume or channel T, S or A events fire. When CarConfig is enabled,
 * onInit sends setting 1 and registers refreshTask on five event sources. onRelease, under the
 * same condition, removes them and sends setting 0. parseFrame switches on the first byte: 35
 * becomes a key event through codeTable, and 22 forwards a 16-bit value.
 */
package app.canbus;

import app.settings.ChannelTable;
import audiosettings.EventBus;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;

public class MenuSyncPage extends BaseModule {
    /**
     * Last code read from a type 35 frame, 0..255.
     */
    public int mode = 0;

    // received code -> key value
    public int[][] codeTable = new int[][]{{2, 18}, {3, 13}, {4, 7}, {5, 8}, {6, 12}, {8, 3}, {9, 4}, {10, 38}};
    /**
     * Row of the last matched nonzero code, starting at 0. A frame with a zero enabled byte sends
     * value 1 for this row's key, not for the row of its own code.
     */
    public int selectedIndex;

    /**
     * Called when the module is initialized
     */
    @Override
    public void onInit() {

        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.priority = 0;
        settings.level = 0;
        settings.delay = 0;
        settings.flags = 0;

        if (CarConfig.isEnabled()) {
            sendSetting(1);
            EventBus.acEvents.addCallback(this.refreshTask, 1);
            EventBus.volumeEvents.addCallback(this.refreshTask, 1);
            ChannelTable.channelT.addCallback(this.refreshTask, 1);
            ChannelTable.channelS.addCallback(this.refreshTask, 1);
            ChannelTable.channelA.addCallback(this.refreshTask, 1);
        }

    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendChannelFrame();
        }
    };

    @Override
    public void parseFrame(byte[] data, int dataOffset, int dataLength) {
        byte mcuCommand = data[dataOffset];

        switch (mcuCommand) {
            case 35:
                if (CarConfig.isEnabled()) {
                    byte confirm = data[dataOffset + 2];
                    byte enabled = data[dataOffset + 3];

                    mode = confirm & 0xFF;

                    int foundIndex = 0;
                    // foundIndex ends as the matched row, or as codeTable.length on a miss.
                    for (int i = 0; i < codeTable.length; i++) {
                        if (mode == codeTable[i][0]) {
                            if (mode != 0)
                                selectedIndex = i;
                            break;
                        }
                        foundIndex++;
                    }

                    // A nonzero enabled byte sends value 0 for the matched key and nothing for an
                    // unknown code. A zero byte sends value 1 for the key at selectedIndex, which
                    // is key 18 before any match.
                    if ((enabled & 0xFF) != 0) {
                        if (foundIndex < codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[foundIndex][1], 0);
                        }
                    } else {
                        if (foundIndex <= codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[selectedIndex][1], 1);
                        }
                    }
                    return;
                }
                break;
            case 22:
                // Byte 2 is the low byte and byte 3 the high byte. The mask strips sign extension,
                // so bytes 0x34 and 0xFF give 0xFF34.
                int value = data[dataOffset + 3] << 8;
                int high = value & 0xFFFF;
                int low = data[dataOffset + 2] & 0xFF;
                CanbusUtil.sendParam(1, high | low);
                break;
        }
    }

    /**
     * Called when the module is released
     */
    @Override
    public void onRelease() {
        if (CarConfig.isEnabled()) {
            EventBus.acEvents.removeCallback(this.refreshTask);
            EventBus.volumeEvents.removeCallback(this.refreshTask);
            ChannelTable.channelT.removeCallback(this.refreshTask);
            ChannelTable.channelS.removeCallback(this.refreshTask);
            ChannelTable.channelA.removeCallback(this.refreshTask);
            sendSetting(0);
        }
    }

    @Override
    public ModuleData queryState(int key, int[] info, float[] data, String[] additionalInfo) {
        return null;
    }

    /**
     * The value is 1 from onInit and 0 from onRelease.
     */
    public final void sendSetting(int setting) {
        CanSender.sendMcuData(227, 129, 1, setting);
    }

    @Override
    public void sendValues(int messageType, int[] intParams, float[] floatParams, String[] stringParams) {

    }


    @Override
    public void registerCallbackWithMask(Request request, int mask, int value) {
    }
}
