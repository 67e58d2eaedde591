/*
 * Decodes bus frames by their first byte. Command 32 is a key event mapped through presetTable, 36
 * carries five flag bits sent as params 1 to 5, 38 is a steering angle and 48 a display name;
 * other commands are ignored. onInit posts pollTask once and ties it to the power, mode and state
 * listeners, ties stopTask to the speed and gear listeners, queues cameraTask and registers
 * CanbusState.startTask. onRelease removes each of these and also cancels CanbusState.refreshTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbuslib.BusBuffer;
import app.canbuslib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.EventBus;
import app.context.SourceState;
import app.events.SystemEvents;
import app.sender.CommandSender;
import app.sensors.SensorEvents;
import app.util.AppUtils;
import app.util.CanProtocol;

public class PresetControl extends BaseModule {
    public int currentValue = 0;
    // Pairs of {bus key code, system key code}
    public int[][] presetTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13},
        {19, 4}, {20, 3}, {22, 64}
    };
    /**
     * Row of the last recognised key press, set to 255 after each release frame.
     */
    public int presetIndex;
    public Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.handleSensorUpdate();
        }
    };
    /**
     * Runs CanbusState.handleStateUpdate once when posted in onInit and again on each power, mode
     * or state notification.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.handleStateUpdate();
        }
    };
    /**
     * Sends the fixed camera command only when a specific camera app is installed, the back-car
     * state is 1, or the persist.lsec.fourcamera2.show property is true.
     */
    public Runnable cameraTask = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isAppInstalled("com.valdetra.fourcamera2") || SourceState.backCarState == 1 || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CommandSender.send(227, 144, 2, 38, 0);
            }
        }
    };

    @Override
    public void onInit() {
        EventBus.startListeners.add(CanbusState.startTask, 1);
        CanbusFactory.addToQueueH(this.cameraTask);
        BusSender.post(this.pollTask);
        SystemEvents.powerListeners.add(this.pollTask, 1);
        SystemEvents.modeListeners.add(this.pollTask, 1);
        EventBus.stateListeners.add(this.pollTask, 1);
        SensorEvents.speedListeners.add(this.stopTask, 1);
        SensorEvents.gearListeners.add(this.stopTask, 1);
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = null;
        moduleConfig.typeFlag = 1;
        moduleConfig.levelFlag = 0;
        moduleConfig.stateFlag = 0;
        moduleConfig.extraFlag = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
        if (command == 32) {
            // Key event: look the key code up and press or release the mapped key
            this.currentValue = data[offset + 2] & 255;
            int index = 0;
            int[][] table;
            while (true) {
                table = this.presetTable;
                if (index >= table.length) {
                    break;
                }
                if (this.currentValue == table[index][0]) {
                    int value = this.currentValue;
                    if (value != 0) {
                        this.presetIndex = index;
                    }
                    break;
                } else {
                    index++;
                }
            }
            // State 1 is a press and 0 a release; any other value is ignored.
            int state = data[offset + 3] & 255;
            if (state == 1) {
                if (index < table.length) {
                    BusSender.sendKey(table[index][1], 0);
                    return;
                }
                return;
            } else if (state != 0) {
                return;
            } else {
                int lastIndex = this.presetIndex;
                if (lastIndex < table.length && lastIndex != 255) {
                    BusSender.sendKey(table[lastIndex][1], 1);
                }
                this.presetIndex = 255;
                return;
            }
        } else if (command != 36) {
            if (command != 38) {
                if (command != 48) {
                    return;
                }
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            }
            // The two bytes are passed as signed values, without masking to 0..255.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 12000);
        } else {
            // Only bits 0 to 4 are read, so the sign of the byte does not change them. Example:
            // flags 0x05 gives params 1=1, 2=0, 3=1, 4=0, 5=0; with a nonzero
            // CanBusState.reverseFlag, params 1 and 2 become 0 and 1.
            byte flags = data[offset + 3];
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (flags >> 0) & 1);
                CanbusFactory.sendParam(2, (flags >> 1) & 1);
            } else {
                CanbusFactory.sendParam(1, (flags >> 1) & 1);
                CanbusFactory.sendParam(2, (flags >> 0) & 1);
            }
            CanbusFactory.sendParam(3, (flags >> 2) & 1);
            CanbusFactory.sendParam(4, (flags >> 3) & 1);
            CanbusFactory.sendParam(5, (flags >> 4) & 1);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer busBuffer, int index, int flags) {
        // Indices outside 0 to 6 are ignored, so slotValues is read only for those seven slots.
        if (index >= 0 && index < 7) {
            CanProtocol.update(busBuffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void onRelease() {
        // Each listener and queued task added in onInit is removed here, and
        // CanbusState.refreshTask is also cancelled.
        EventBus.startListeners.remove(CanbusState.startTask);
        BusSender.remove(CanbusState.refreshTask);
        CanbusFactory.removeFromQueueH(this.cameraTask);
        BusSender.remove(this.pollTask);
        SystemEvents.powerListeners.remove(this.pollTask);
        SystemEvents.modeListeners.remove(this.pollTask);
        EventBus.stateListeners.remove(this.pollTask);
        SensorEvents.speedListeners.remove(this.stopTask);
        SensorEvents.gearListeners.remove(this.stopTask);
    }

    /**
     * Returns null for every query; sendValues below ignores every request.
     */
    @Override
    public CanResult queryState(int code, int[] params, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int code, int[] params, float[] values, String[] strings) {
    }
}
