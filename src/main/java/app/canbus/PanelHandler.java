/*
 * Handles a second frame layout: key frames mapped through modeTable, a bit-field frame feeding
 * numbered params, a display name, and a light-state frame that updates lights and notifies widget
 * callbacks. onInit registers countdownStart on the event bus. When that task runs, it schedules
 * countdownTick, which sends the accessory state to the MCU for a short burst of ticks and then
 * cancels itself. countdown is shared by the two runnables and reset to 5 at every start and every
 * finish, so each start gives a fresh burst. onRelease unregisters the start task and cancels the
 * tick.
 */
package app.canbus;

import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;

public class PanelHandler extends BaseModule {

    public int modeValue = 0;
    /**
     * Rows map a reported code to the key code handed to sendKey, and the first matching row wins.
     */
    public int[][] modeTable = {
        {1, 7}, {2, 8}, {3, 4},
        {4, 3}, {6, 12}, {7, 2},
        {8, 13}, {9, 18}, {10, 26}};

    /**
     * Row kept from a trigger-1 frame until a trigger-0 frame emits it; 255 means none.
     */
    public int selectedIndex;

    @Override
    public void onInit() {
        app.settings.ChannelTable.eventBus.register(this.countdownStart, 1);
        this.settings.packageNames = null;
        this.settings.enabled = 1;
        this.settings.featureFlag = 0;
        this.settings.optionFlag = 0;
        this.settings.layoutFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.auxFlag = 0;
        this.settings.styleFlag = 0;
    }

    /**
     * Shared tick counter; it is written by both runnables.
     */
    public int countdown = 0;

    public Runnable countdownStart = new Runnable() {
        @Override
        public void run() {
            app.canbus2.CanbusKeys.schedule(countdownTick);
            countdown = 5;
        }
    };

    public Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // With countdown at 5, the first four ticks (4, 3, 2, 1) send data and the fifth
            // reaches 0, cancels the tick and restores 5 for the next start.
            countdown--;
            if (countdown > 0) {
                // The accessory state is sent on every tick, and the extra message follows only
                // while it equals 1.
                protocol.SerialDeviceSetup.sendMcuData(227, 129, 1, app.settings.DataState.accOn);
                if (app.settings.DataState.accOn == 1) {
                    protocol.SerialDeviceSetup.sendMcuData(227, 144, 2, 48, 0);
                }
            } else {
                app.canbus2.CanbusKeys.cancel(countdownTick);
                countdown = 5;
            }
        }
    };

    @Override
    public void sendValues(int type, int[] params, float[] values, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset]) {
            case 0x20:
                int modeVal = frame[offset + 2];
                byte triggerFlag = frame[offset + 3];
                this.modeValue = modeVal & 255;
                int i = 0;
                // If no code matches, i ends at the table length and selectedIndex keeps its
                // previous row.
                while (i < this.modeTable.length) {
                    if (this.modeValue != this.modeTable[i][0]) {
                        i++;
                    } else {
                        if (this.modeValue != 0) {
                            this.selectedIndex = i;
                            break;
                        }
                        break;
                    }
                }
                // Trigger 1 sends the matched key with 0; trigger 0 sends the remembered key with
                // 1 and clears the memory, so code 9 sends key 18 on both frames.
                switch (triggerFlag & 255) {
                    case 0:
                        if (this.selectedIndex < this.modeTable.length && this.selectedIndex != 255) {
                            app.canbus2.CanbusKeys.sendKey(this.modeTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        return;
                    case 1:
                        if (i < this.modeTable.length) {
                            app.canbus2.CanbusKeys.sendKey(this.modeTable[i][1], 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 0x24:
                byte driveReq = frame[offset + 2];
                // reverseFlag swaps whether bit 7 or bit 6 feeds param 2; bits 5, 4, 3 and 2
                // always go to params 4, 3, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, driveReq >> 7 & 1);
                    CanbusFactory.sendParam(1, driveReq >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, driveReq >> 6 & 1);
                    CanbusFactory.sendParam(1, driveReq >> 7 & 1);
                }
                CanbusFactory.sendParam(4, driveReq >> 5 & 1);
                CanbusFactory.sendParam(3, driveReq >> 4 & 1);
                CanbusFactory.sendParam(5, driveReq >> 3 & 1);
                CanbusFactory.sendParam(0, driveReq >> 2 & 1);
                return;
            case 0x30:
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            case 0x7D:
                // Only sub-type 1 is acted on. Bits 3 and 4 of the next byte drive
                // applyLightStates, and the whole byte, read unsigned, is broadcast under id 1049
                // as the element after 11.
                if (frame[offset + 2] == 1) {
                    byte stateBits = frame[offset + 3];
                    app.canbus2.CommandPackets.applyLightStates(stateBits >> 3 & 1, stateBits >> 4 & 1, 0);
                    ModuleCallbackList.dispatchAll(
                        CanBusState.widgetSlots,
                        1049,
                        new int[]{11, stateBits & 255},
                        null, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        app.settings.ChannelTable.eventBus.unregister(this.countdownStart);
        app.canbus2.CanbusKeys.cancel(this.countdownTick);
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int defaultVal) {
        // Only indexes 0–6 are answered; others send nothing.
        if (index >= 0 && index < 7) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleData queryState(int type, int[] params, float[] values, String[] strings) {
        return null;
    }
}
