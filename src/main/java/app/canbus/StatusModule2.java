/*
 * Handles a smaller frame set for a vehicle bus. parseFrame turns frame 32 into key events, frame
 * 36 into six flag params and frame 48 into the display name, and ignores all other types. Every
 * feature mode is set to 0 except canbusMode, and get and cmd do nothing. onInit hooks
 * BusState.repeatStartTask to the ACC-on event, and onRelease removes that hook.
 */
package app.canbus;

import util.ModuleCallbackList;
import app.canbus2.BusSender;
import app.canbus2.BusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;

public class StatusModule2 extends BaseModule {

    // Pairs of key value received in frame 32 and the key code to send for it.
    public int[][] KeyCanKeyTable = {
            {1, 7}, {2, 8}, {7, 2}, {8, 12}, {9, 18}, {10, 26}, {11, 54},
            {18, 29}, {19, 3}, {20, 4}, {24, 1}
    };

    public int CanKey = 0;
    /**
     * 255 means no key is held; a state 0 frame sends the stored row's code with 1 and then resets
     * it.
     */
    public int selectedIndex = 255;

    public StatusModule2() {}

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(BusState.repeatStartTask, 1);
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.canbusMode = 1;
        config.airMode = 0;
        config.settingsMode = 0;
        config.displayMode = 0;
        config.doorMode = 0;
        config.radarMode = 0;
        config.tireMode = 0;
        config.keyMode = 0;
        config.timeMode = 0;
        config.extraMode = 0;
    }

    @Override
    public ModuleObject get(int command, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int slot, int mask) {
        // Only slots 0 to 6 are answered; any other slot leaves the callback without an initial
        // value.
        if (slot >= 0 && slot < 7) {
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }

    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        if (frame == null || start < 0 || length < 1 || length > frame.length - start) {
            return;
        }

        // Kept as a signed byte; the three types compared are all below 128, so the sign does not
        // change the result.
        byte type = frame[start];
        if (type != 32) {
            if (type != 36) {
                if (type != 48 || length < 2) {
                    return;
                }

                // Decodes bytes 2 to the end with the platform default charset; a length of 2
                // gives an empty name.
                CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
                return;
            }

            if (length < 3) {
                return;
            }

            byte flags = frame[start + 2];
            // A nonzero reverseFlag swaps the targets of bits 7 and 6 between params 2 and 1; bits
            // 1 and 0 are not read.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, flags >> 7 & 1);
                CanbusFactory.sendParam(1, flags >> 6 & 1);
            } else {
                CanbusFactory.sendParam(2, flags >> 6 & 1);
                CanbusFactory.sendParam(1, flags >> 7 & 1);
            }

            CanbusFactory.sendParam(4, flags >> 5 & 1);
            CanbusFactory.sendParam(3, flags >> 4 & 1);
            CanbusFactory.sendParam(5, flags >> 3 & 1);
            CanbusFactory.sendParam(0, flags >> 2 & 1);
            return;
        }

        if (length < 4) {
            return;
        }

        byte modeByte = frame[start + 2];
        byte stateByte = frame[start + 3];
        this.CanKey = modeByte & 255;
        int index = 0;

        // Example: key 19 with state 1 finds row 8 and sends 3 with 0. A later key 0 with state 0
        // finds no row, keeps row 8, sends 3 with 1 and resets selectedIndex. States other than 0
        // and 1 send nothing.
        while (true) {
            if (index < this.KeyCanKeyTable.length) {
                if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                    ++index;
                    continue;
                }

                if (this.CanKey != 0) {
                    this.selectedIndex = index;
                }
            }

            int state = stateByte & 255;
            if (state != 1) {
                if (state != 0) {
                    break;
                }

                int last = this.selectedIndex;
                if (last < this.KeyCanKeyTable.length && last != 255) {
                    BusSender.sendKeyEvent(this.KeyCanKeyTable[last][1], 1);
                }

                this.selectedIndex = 255;
                break;
            }

            if (index < this.KeyCanKeyTable.length) {
                BusSender.sendKeyEvent(this.KeyCanKeyTable[index][1], 0);
            }
            break;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(BusState.repeatStartTask);
        // Undoes the registration from onInit and also cancels BusState.repeatTask, which this
        // module does not post itself.
        BusSender.cancelTask(BusState.repeatTask);
    }

    @Override
    public void cmd(int command, int[] values, float[] floats, String[] strings) {}
}
