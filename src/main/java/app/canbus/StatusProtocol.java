/*
 * Maps key and steering frames from the bus to BusSender and CarData. While CanBusState reports
 * enabled, it calls CanbusState.sendSetpoint() whenever the radio-frequency, app-id, MCU-on or
 * ARM-reset notifiers fire. onInit subscribes refreshTask to those four notifiers, queues it once
 * with BusSender and writes an MCU message ending in 1. onRelease undoes each step and writes the
 * same message ending in 0.
 */
package app.canbus;

import module.main.EventMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.radio.EventRadio;

public class StatusProtocol extends BaseModule {
    public int CanKey = 0;
    /**
     * Row of the last matched nonzero key, kept across frames so that a zero code can report which
     * key was pressed. It starts at 0.
     */
    public int selectedIndex;

    // Each row: code received in the frame, key passed to setKeyState
    public int[][] KeyCanKeyTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 2},
            {6, 12},
            {7, 13},
            {8, 18}
    };
    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
            EventMain.NE_APP_ID.addNotify(refreshTask, 1);
            EventMain.NE_MCU_ON.addNotify(refreshTask, 1);
            EventMain.NE_ARM_RESAT_ON.addNotify(refreshTask, 1);
            BusSender.addTaskOnce(refreshTask);
            ToolkitDev.writeMcu(227, 129, 1, 1);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
            EventMain.NE_APP_ID.removeNotify(refreshTask);
            EventMain.NE_MCU_ON.removeNotify(refreshTask);
            EventMain.NE_ARM_RESAT_ON.removeNotify(refreshTask);
            BusSender.removeTaskOnce(refreshTask);
            ToolkitDev.writeMcu(227, 129, 1, 0);
        }
    }

    @Override
    public void cmd(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
    }

    @Override
    public ModuleObject get(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        byte value;
        switch (data[offset]) {
            case 1:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                value = data[offset + 2];
                this.CanKey = value & 255;
                int index = 0;
                while (true) {
                    if (index >= this.KeyCanKeyTable.length) {
                        break;
                    }
                    if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                // Here the key code itself marks press or release. Code 5 finds row 4 and sends
                // setKeyState(2, 0). A later code 0 matches no row and sends setKeyState(2, 1)
                // from selectedIndex. A nonzero code missing from the table sends nothing.
                if ((value & 255) != 0) {
                    if (index < this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[index][1], 0);
                    }
                } else if (index <= this.KeyCanKeyTable.length) {
                    BusSender.setKeyState(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                }
                return;
            case 5:
                // Only byte 2 carries the steering value; the other arguments are fixed.
                CarData.sendSteerAngleDelta(data[offset + 2], 0, 128, false, 127);
                return;
            default:
                return;
        }
    }


    /**
     * Registered with the four notifiers and BusSender in onInit, and removed from all of them in
     * onRelease.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendSetpoint();
        }
    };
}
