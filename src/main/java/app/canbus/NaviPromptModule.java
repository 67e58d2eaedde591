/*
 * Polls the MCU with the ACC state and turns bus frames into parameters, a display name and key
 * events. resetTask schedules pollTask through CanbusKeys and restarts a countdown of 5; pollTask
 * sends the ACC state on four runs of each five and hands itself to CanbusKeys.execute on the
 * fifth. onReceive dispatches on the first frame byte, and key frames use codeMap with
 * currentIndex to pair a press with its release.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class NaviPromptModule extends BaseModule {
    public int type = 0;
    public int currentIndex;
    /**
     * Runs left in the current poll cycle; pollTask and resetTask both set it back to 5.
     */
    public byte countdown = 5;
    public int[][] codeMap = {{1, 7}, {2, 8}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {19, 3}, {20, 4}};

    public Runnable resetTask = new Runnable() {
        @Override public void run() {
            CanbusKeys.schedule(getPollTask(NaviPromptModule.this));
            countdown = 5;
        }
    };

    public Runnable pollTask = new Runnable() {
        @Override public void run() {
            // Trace from 5: the first four runs leave 4, 3, 2 and 1 and send the ACC state, and
            // the fifth leaves 0, calls execute and resets the count to 5.
            countdown--;
            if(countdown > 0) {
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
            } else {
                CanbusKeys.execute(getPollTask(NaviPromptModule.this));
                countdown = 5;
            }
        }
    };

    public static Runnable getPollTask(NaviPromptModule module) {
        return module.pollTask;
    }

    @Override
    public void onInit() {
        settings.packages = new String[] {"com.valdetra.canbus"};
        settings.startMode = 1;
        settings.stopMode = 1;
        settings.keepAlive = 1;
        settings.priority = 0;
        settings.ackMode = 0;
        settings.ackCount = 0;
        settings.ackLimit = 0;
    }

    @Override
    public void onRelease() {
        ChannelTable.eventBus.unregister(resetTask);
        CanbusKeys.execute(pollTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int key, int type) {
        // Keys 0 to 97 are published; others are ignored.
        if(key >= 0 && key < 98) {
            ModuleCallbackList.sendInts(request, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public ModuleData queryState(int query, int[] indices, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void setParameter(int param, int[] dataState, float[] timeState, String[] radioState) {
        // Only param 0 is acted on; it forwards the first two dataState values, so that array
        // needs two entries.
        if(param == 0) {
            SerialDeviceSetup.sendMcuData(227, 224, 2, dataState[0], dataState[1]);
        }
    }

    @Override
    public void onReceive(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x24: {
                // Bits 3, 5 and 4 of byte 2 feed parameters 5, 4 and 3; a nonzero reverseFlag
                // swaps which of bits 6 and 7 goes to parameters 1 and 2.
                CanbusFactory.sendParam(5, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(4, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(3, (data[offset + 2] >> 4) & 1);

                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data[offset + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 2] >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data[offset + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 2] >> 6) & 1);
                }
                break;
            }
            case 0x28: {
                // Byte 2 bits 7, 6 and 3 feed 10, 11 and 13. Byte 3 bits 7, 6 and 5 feed 18, 19
                // and 20, and its low nibble feeds 21. The low three bits of byte 9 feed 44, so
                // the frame needs 10 bytes after offset.
                int unknown = data[offset + 2] & 255;
                CanbusFactory.sendParam(10, (unknown >> 7) & 1);
                CanbusFactory.sendParam(11, (unknown >> 6) & 1);
                CanbusFactory.sendParam(13, (unknown >> 3) & 1);

                unknown = data[offset + 3] & 255;
                CanbusFactory.sendParam(18, (unknown >> 7) & 1);
                CanbusFactory.sendParam(19, (unknown >> 6) & 1);
                CanbusFactory.sendParam(20, (unknown >> 5) & 1);
                CanbusFactory.sendParam(21, unknown & 15);

                CanbusFactory.sendParam(44, data[offset + 9] & 7);
                break;
            }
            case 0x30: {
                // Bytes after the two header bytes become the name; a length below 2 throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
            case 0x20: {
                // Map the CAN key code to a key event
                int value = data[offset + 2];
                int mode = data[offset + 3] & 255;
                type = value & 255;
                int i = 0;
                int[][] keyMap;
                while (true) {
                    keyMap = codeMap;
                    if (i >= keyMap.length) {
                        break;
                    }
                    if (type != keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    if (type != 0) {
                        currentIndex = i;
                    }
                    break;
                }

                // Mode 1 sends state 0 for the matched key, and mode 0 sends state 1 for the
                // remembered row, then sets currentIndex to 255. Example: code 19 matches row 6,
                // so a press sends key 3 with state 0 and the release sends key 3 with state 1.
                if (mode == 1) {
                    if (i < keyMap.length) {
                        CanbusKeys.setKeyState(keyMap[i][1], 0);
                    }
                } else if (mode == 0) {
                    int index = currentIndex;
                    if (index < keyMap.length && index != 255) {
                        CanbusKeys.setKeyState(keyMap[index][1], 1);
                    }
                    currentIndex = 255;
                }
                return;
            }
        }
    }
}
