/*
 * Decodes a climate frame (type 2) into slots and a scaled outside temperature, a light-state
 * frame (125), and a display-name frame (127). On ACC on, cancelTask posts countdownTask, which
 * sends two MCU messages on each run while its count stays above zero and then removes itself.
 * onRelease removes both the listener and the task.
 */
package app.canbus;

import android.os.SystemProperties;
import app.protocol.CanSender;
import app.settings.MainControl;
import app.settings.StateEvents;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import app.util.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;

public class TemperatureHandler4 extends BaseModule {
    public byte countdown = 5;
    /**
     * Restores countdown to 5 so each ACC-on starts a full sequence.
     */
    public Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.postRunnable(countdownTask);
            countdown = 5;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Sends both messages only while the decremented count is above zero; at zero the task
            // removes itself and resets the count to 5.
            countdown = (byte) (countdown - 1);
            if (countdown > 0) {
                CanSender.sendMcuData(227, 129, 1, 1);
                CanSender.sendMcuData(227, 131, 2, 2, 0);
            } else {
                ControlHub.removeRunnable(this);
                countdown = 5;
            }
        }
    };

    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = null;
        config.optionE = 0;
        config.optionF = 1;
        config.optionG = 1;
        config.optionO = 0;
        StateEvents.accEvents.addListener(this.cancelTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
        case 2:
            byte byte2 = data[offset + 2];
            byte byte3 = data[offset + 3];
            int byte4 = offset + 4;
            byte leftTemp = data[byte4];
            int byte5 = offset + 5;
            byte rightTemp = data[byte5];
            byte byte7 = data[offset + 7];
            // Byte 2 bits 7, 6, 3 and 1 go to slots 10, 11, 13 and 65. Byte 3 bits 7, 6 and 5 go
            // to slots 18, 19 and 20, and its low nibble goes to slot 21.
            CanbusHelper.updateValue(10, byte2 >> 7 & 1);
            CanbusHelper.updateValue(11, byte2 >> 6 & 1);
            CanbusHelper.updateValue(13, byte2 >> 3 & 1);
            CanbusHelper.updateValue(65, byte2 >> 1 & 1);
            CanbusHelper.updateValue(18, byte3 >> 7 & 1);
            CanbusHelper.updateValue(19, byte3 >> 6 & 1);
            CanbusHelper.updateValue(20, byte3 >> 5 & 1);
            CanbusHelper.updateValue(21, byte3 & 15);
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftTemp = data[byte5];
                rightTemp = data[byte4];
            }
            // The temperatures are compared as signed bytes. 0xfe (-2) becomes -2, 0xff (-1)
            // becomes -3, 127 becomes -1, and any other value is sent unsigned.
            if (leftTemp == -2) {
                CanbusHelper.updateValue(27, -2);
            } else if (leftTemp == -1) {
                CanbusHelper.updateValue(27, -3);
            } else if (leftTemp == 127) {
                CanbusHelper.updateValue(27, -1);
            } else {
                CanbusHelper.updateValue(27, leftTemp & 255);
            }
            if (rightTemp == -2) {
                CanbusHelper.updateValue(28, -2);
            } else if (rightTemp == -1) {
                CanbusHelper.updateValue(28, -3);
            } else if (rightTemp == 127) {
                CanbusHelper.updateValue(28, -1);
            } else {
                CanbusHelper.updateValue(28, rightTemp & 255);
            }

            int temperatureCode;
            // Either branch yields 600 + 5 * byte7, so byte7 40 gives 800. Only byte7 of 1 or more
            // gives a value above 600 and is forwarded; 0 and negative bytes are dropped.
            if (byte7 >= 80) {
                temperatureCode = byte7 * 5 + 1000 - 400;
            } else {
                temperatureCode = 1000 - (400 - byte7 * 5);
            }
            if (temperatureCode > 600) {
                MainControl.setScaledTemperature(temperatureCode);
            }
            break;
        case 125:
            // Only sub-type 1 is handled. Bits 3 and 4 of byte 3 go to applyLightStates, and the
            // whole byte is dispatched under 1049 as {11, value}.
            if ((data[offset + 2] & 255) == 1) {
                int i = offset + 3;
                int temp = data[i] & 255;
                CommandPackets.applyLightStates(temp >> 3 & 1, temp >> 4 & 1, 0);
                CallbackDispatcher.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 11, temp }, null, null);
            }
            break;
        case 127:
            // The text uses the default charset and requires length of at least 2.
            String data1 = new String(data, offset + 2, length - 2);
            CanbusHelper.setDisplayName(data1);
            break;
        }
    }

    @Override
    public void onRelease() {
        StateEvents.accEvents.removeListener(this.cancelTask);
        ControlHub.removeRunnable(this.countdownTask);
    }

    @Override
    public void registerCallbackWithMask(Request callback, int widgetType, int slotIndex) {
        // Only widget types 0 to 96 receive their current slot value.
        if (widgetType >= 0 && widgetType < 97) {
            CallbackDispatcher.sendInts(callback, widgetType, CanBusState.slotValues[widgetType]);
        }
    }

    @Override
    public void sendValues(int what, int[] ints, float[] flo, String[] strs) {
    }

    @Override
    public ModuleData queryState(int event, int[] ints, float[] flo, String[] strs) {
        return null;
    }
}
