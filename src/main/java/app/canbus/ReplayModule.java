/*
 * Forwards each received frame's bytes, sign-extended into ints, as update 1019. For customer ids
 * 112 and 140 it queues retryTask, which writes an MCU message only while lastLevel and lastSource
 * are 0 and the detected type is -1. onInit clears packages and the listed flags, and onRelease
 * dequeues the task.
 */
package app.canbus;

import dev.ToolkitDev;
import module.canbus.analysis.CanbusTypeNull;
import module.customer.DataCustomer;

public class ReplayModule extends BaseModule {
    public Runnable retryTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // All three conditions must hold on each run; otherwise the run does nothing.
            if (CanBusState.lastLevel == 0 && CanbusTypeNull.mCanbusType == -1 && CanBusState.lastSource == 0) {
                ToolkitDev.writeMcu(227, 144, 1, 217);
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packages = null;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagE = 0;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagH = 0;
        this.settings.flagI = 0;
        this.settings.flagJ = 0;
        this.settings.flagK = 0;
        int h = DataCustomer.sCustomerId;
        // Ids 112 and 140 add the same task. Any other id adds nothing.
        if (h == 112) {
            CanbusFactory.addToQueueI(this.retryTask);
        }
        if (h == 140) {
            CanbusFactory.addToQueueI(this.retryTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
        // The bytes are copied signed, so 0xFF becomes -1 in data.
        int[] data = new int[size];
        for (int i = 0; i < size; i++) {
            data[i] = frame[address + i];
        }
        update(1019, data);
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // The task is removed whether or not onInit added it.
        CanbusFactory.removeFromQueueI(this.retryTask);
    }
}
