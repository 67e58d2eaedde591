/*
 * Second frame handler that maps steering key frames to key presses, with a call-state special
 * case, and forwards door, steering angle, name and light frames to CanbusFactory and ControlHub.
 * onInit adds the repeat-start listener and sets the view settings, and onRelease removes that
 * listener along with the repeat task. Key handling depends on matchIndex carrying the pressed row
 * from a press frame to the following release frame.
 */
package app.canbus;

import app.bluetooth.BtState;
import app.canbus2.ControlHub;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.AppContext2;

public class CanBusSecondaryController extends BaseModule {

    // --- Mode/state tracking ---
    public int mode = 0;
    /**
     * Each row maps a mode code from frame 32 (left) to the key code passed to sendKey (right).
     */
    public int[][] modeTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}
    };

    /**
     * Starts at 0, so a release frame before any press sends the key of row 0, which is 7. After
     * each release it holds 255.
     */
    public int matchIndex;

    @Override
    public void onInit() {
        AppContext2.ChannelTable.eventBus.addListener(ControlHub.CommandPackets.repeatStartTask, 1);
        this.settings.packageNames = null;
        this.settings.showTitle = 1;
        this.settings.showTime = 0;
        this.settings.showIcon = 0;
        this.settings.showList = 0;
        this.settings.showMenu = 0;
    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        switch (frame[start]) {
            case 32:
                int modeValue = frame[start + 2];
                int actionByte = frame[start + 3];
                mode = modeValue & 0xFF;
                int i = 0;
                for (; i < modeTable.length; i++) {
                    if (mode == modeTable[i][0]) {
                        if (mode != 0) {
                            matchIndex = i;
                        }
                        break;
                    }
                }

                // Mode 5 sends a full press and release at once: key 26 while the phone state is 3
                // or 5, otherwise key 18. It then returns, so the table lookup is skipped.
                if (mode == 5) {
                    if ((actionByte & 0xFF) == 1) {
                        if (BtState.phoneState == 3 || BtState.phoneState == 5) {
                            ControlHub.CanbusKeys.sendKey(26, 0);
                            ControlHub.CanbusKeys.sendKey(26, 1);
                        } else {
                            ControlHub.CanbusKeys.sendKey(18, 0);
                            ControlHub.CanbusKeys.sendKey(18, 1);
                        }
                    }
                    return;
                }

                // A nonzero action byte is a press, and zero is a release of the remembered row.
                if ((actionByte & 0xFF) != 0) {
                    if (i < modeTable.length) {
                        ControlHub.CanbusKeys.sendKey(modeTable[i][1], 0);
                    }
                    return;
                }

                if (matchIndex < modeTable.length && matchIndex != 255) {
                    ControlHub.CanbusKeys.sendKey(modeTable[matchIndex][1], 1);
                }
                matchIndex = 255;
                break;

            case 65:
                // Only sub-type 1 carries door bits, and reverseFlag swaps the bits behind
                // parameters 1 and 2.
                if ((frame[start + 2] & 0xFF) == 1) {
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (frame[start + 3] >> 1) & 1);
                        CanbusFactory.sendParam(1, (frame[start + 3] >> 0) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (frame[start + 3] >> 0) & 1);
                        CanbusFactory.sendParam(1, (frame[start + 3] >> 1) & 1);
                    }
                    CanbusFactory.sendParam(4, (frame[start + 3] >> 3) & 1);
                    CanbusFactory.sendParam(3, (frame[start + 3] >> 2) & 1);
                    CanbusFactory.sendParam(5, (frame[start + 3] >> 4) & 1);
                }
                break;

            case 38:
                // Same angle helper as the other controller, but called with false instead of
                // true.
                CanbusFactory.sendSteerAngleSigned16(frame[start + 2], frame[start + 3], false, 540);
                break;

            case 48:
                CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
                break;

            case 125:
                // With sub-type 1, bits 3 and 4 set the light states, and the full byte is
                // dispatched to the widget slots tagged 11.
                if ((frame[start + 2] & 0xFF) == 1) {
                    ControlHub.CommandPackets.applyLightStates((frame[start + 3] >> 3) & 1, (frame[start + 3] >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, frame[start + 3] & 0xFF}, null, null);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        AppContext2.ChannelTable.eventBus.removeListener(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public void sendValues(int type, int[] params, float[] paramsF, String[] params2) {
    }

    @Override
    public void registerCallbackWithMask(Request request, int userId, int mask) {
        // Only user ids 0-6 are answered from slotValues.
        if (userId >= 0 && userId < 7) {
            ModuleCallbackList.sendInts(request, userId, CanBusState.slotValues[userId]);
        }
    }

    @Override
    public ModuleData queryState(int type, int[] params, float[] paramsF, String[] params2) {
        return null;
    }
}
