/*
 * Connects another bus variant: dateTimeTask writes the full local date and time to the MCU each
 * time the shared queue runs it, and cmd forwards two-value settings commands. onInit registers
 * dateTimeTask with the queue and BusState.repeatStartTask with the accessory-on event, and
 * onRelease removes both and cancels BusState.repeatTask. parseFrame picks its branch from the
 * byte at offset itself, then maps bit fields to numbered parameters, steering angle, display name
 * and light states.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import android.text.format.Time;

import app.canbus2.BusSender;
import app.canbus2.BusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.main.EventMain;

public class DateModule extends BaseModule {
    public Runnable dateTimeTask = new Runnable() {
        @Override
        public void run() {
            Time ti = new Time(Time.getCurrentTimezone());
            ti.setToNow();
            // Sends on every run, with no change check. Months are shifted from 0-based to
            // 1-based, and weekDay is passed as Time gives it, from 0 for Sunday to 6.
            ToolkitDev.writeMcu(227, 118, 7, ti.year - 2000, ti.month + 1, ti.monthDay, ti.hour, ti.minute, ti.second, ti.weekDay);
        }
    };

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.sourceType = 1;
        this.settings.visible = 1;
        this.settings.exclusive = 0;
        this.settings.restartOnBoot = 0;
        this.settings.fullScreen = 0;
        EventMain.NE_ACC_ON.addNotify(BusState.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.dateTimeTask);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes 0 to 103 are answered, which keeps the DataCanbus.DATA access in range. Any other
        // code is ignored.
        if (updateCode >= 0 && updateCode < 104) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 0:
                // Both commands need ints to hold at least two values.
                ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 117, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        byte d = buffer[offset];
        switch (d) {
            case 36:
                byte d1 = buffer[offset + 2];
                // reverseFlag swaps which of parameters 1 and 2 receives bits 6 and 7 of byte 2.
                // Parameters 3 and 4 take bits 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (d1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (d1 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (d1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (d1 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (d1 >> 4) & 1);
                CanbusFactory.sendParam(4, (d1 >> 5) & 1);
                CanbusFactory.sendParam(5, (d1 >> 3) & 1);
                return;
            case 39:
                int[] arr = new int[1];
                // Parameter 99 gets bit 7 inside a one-element array, and parameter 100 gets the
                // low seven bits. So byte 0x85 gives 1 and 5.
                arr[0] = (buffer[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(99, arr);
                CanbusFactory.sendParam(100, (buffer[offset + 2] >> 0) & 0x7f);
                CanbusFactory.sendParam(101, buffer[offset + 3] & 255);
                CanbusFactory.sendParam(102, buffer[offset + 4] & 255);
                CanbusFactory.sendParam(103, buffer[offset + 5] & 255);
                return;
            case 40:
                int[] arr2 = new int[1];
                arr2[0] = (buffer[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(10, arr2);
                CanbusFactory.sendParam(11, (buffer[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (buffer[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(68, (buffer[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(65, (buffer[offset + 2] >> 1) & 1);
                int[] arr3 = new int[1];
                arr3[0] = (buffer[offset + 3] >> 7) & 1;
                CanbusFactory.sendParam(18, arr3);
                CanbusFactory.sendParam(19, (buffer[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (buffer[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, (buffer[offset + 3] >> 0) & 0xf);
                int a = buffer[offset + 4] & 255;
                // Raw 0 and 31 become the sentinels -2 and -3, and any other value is passed
                // through unscaled.
                switch (a) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, buffer[offset + 4] & 255);
                        break;
                }
                CanbusFactory.sendParam(98, buffer[offset + 6] & 255);
                return;
            case 41:
                // Both bytes are passed as signed values, without masking to 0 to 255.
                CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], false, 7800);
                return;
            case 48:
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                return;
            case 125:
                // Only sub-type 1 in byte 2 is handled. Bits 3 and 4 of byte 3 feed the light
                // states, and the whole byte is also passed unsigned to the widget slots under
                // code 1049.
                if ((buffer[offset + 2] & 255) == 1) {
                    byte p1 = buffer[offset + 3];
                    int canbusLight1 = (p1 >> 3) & 1;
                    int canbusLight2 = (p1 >> 4) & 1;
                    BusState.applyLightStates(canbusLight1, canbusLight2, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, p1 & 255}, null, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(BusState.repeatStartTask);
        BusSender.cancelTask(BusState.repeatTask);
        CanbusFactory.removeFromQueueJ(this.dateTimeTask);
    }
}
