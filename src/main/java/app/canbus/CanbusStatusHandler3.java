/*
 * Decodes incoming CAN frames by the byte at offset 1 into numbered parameters, steering angle,
 * key presses and a display name, mostly through CanbusFactory. While CAN bus is enabled, onInit
 * hooks DisplayCommands.tempTask to the CAN queue and to radio frequency, radio band and app ID
 * notifications, and hooks resetTask to ACC-on; onRelease removes all of these and stops the
 * countdown. resetTask starts countdownTask on a one-second tick, which sends a fixed MCU write
 * several times and then unregisters itself.
 */
package app.canbus;

import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub.DisplayCommands;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;

public class CanbusStatusHandler3 extends BaseModule {

    public int level = 255;
    // {received key code, key code sent} pairs
    public int[][] pairTable = {{1,7},{2,8},{3,12},{4,-1},{5,18},{6,26},{7,13},{8,4},{9,3},{10,5},{11,2}};
    /**
     * Row of pairTable for the held key, or 255 when no key is held.
     */
    public int pendingIndex = 255;
    public byte ticks = 5;
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(countdownTask);
            ticks = 5;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the first four runs decrement to 4, 3, 2 and 1 and each sends the
            // write; the fifth reaches 0, unregisters the task and restores 5 for the next ACC-on.
            ticks = (byte) (ticks - 1);
            if (ticks > 0) {
                ToolkitDev.writeMcu(227, 2, 36, 5, 0);
            } else {
                HandlerAnalysis.remove1STick(countdownTask);
                ticks = 5;
            }
        }
    };

    @Override
    public void onInit() {
        // These settings are applied even when CAN bus is disabled; only the registrations below
        // depend on it.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.listenMode = 1;
        this.settings.keyMode = 1;
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(DisplayCommands.tempTask);
            EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.tempTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.tempTask, 1);
            EventMain.NE_APP_ID.addNotify(DisplayCommands.tempTask, 1);

            EventMain.NE_ACC_ON.addNotify(resetTask, 1);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strs) {
        switch (code) {
            case 0:
                // Code 0 forwards the first two ints unchanged, so ints needs at least two
                // elements; other codes are ignored.
                ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Keeps updateCode within 0..105 before indexing slotValues; other codes get no reply.
        if (updateCode >= 0 && updateCode < 106) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int cmd = data[offset + 1];
        switch (cmd) {
            case 18:
                // Shifting the sign-extended byte and masking with 1 still yields a single bit;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2. Example: 0x84
                // with reverseFlag 0 gives parameter 1 = 1, parameter 2 = 0 and parameter 0 = 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data[offset + 4] >> 7) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 4] >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data[offset + 4] >> 6) & 1);
                    CanbusFactory.sendParam(2, (data[offset + 4] >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (data[offset + 4] >> 5) & 1);
                CanbusFactory.sendParam(4, (data[offset + 4] >> 4) & 1);
                CanbusFactory.sendParam(5, (data[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(0, (data[offset + 4] >> 2) & 1);
                break;
            case 50:
                // Each value is big-endian across two bytes; the mask drops sign extension from
                // the shifted high byte. Example: 0x01, 0x2C gives 300. The first value goes out
                // as both parameter 99 and 1032.
                CanbusFactory.sendParam(99, new int[]{((data[offset + 4] << 8) & '\uff00') | (data[offset + 5] & 255)});
                CanbusFactory.sendParam(1032, ((data[offset + 4] << 8) & '\uff00') | (data[offset + 5] & 255));
                CanbusFactory.sendParam(98, new int[]{((data[offset + 6] << 8) & '\uff00') | (data[offset + 7] & 255)});
                break;
            case 114:
                if (CanBusState.isEnabled()) {
                    // Bytes 7 and 6 are passed in that order, with true and 540, on every frame of
                    // this type before the key is handled.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 7], data[offset + 6], true, 540);
                    this.level = data[offset + 4] & 255;
                    // Example: code 5 matches row 4 and presses key 18; a later code 0 releases
                    // key 18 and clears pendingIndex. Code 4 sends -1 as given, and an unknown
                    // non-zero code like 12 sends nothing and leaves pendingIndex unchanged.
                    int i = 0;
                    while (true) {
                        if (i >= this.pairTable.length) {
                            break;
                        }
                        if (this.level == this.pairTable[i][0]) {
                            if (this.level != 0) {
                                this.pendingIndex = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // a non-zero code presses its key, zero releases the last pressed one
                    if (this.level != 0) {
                        if (i < this.pairTable.length) {
                            CanbusKeys.sendKey(this.pairTable[i][1], 0);
                        }
                    } else {
                        if (this.pendingIndex < this.pairTable.length) {
                            if (this.pendingIndex != 255) {
                                CanbusKeys.sendKey(this.pairTable[this.pendingIndex][1], 1);
                            }
                        }
                        this.pendingIndex = 255;
                    }
                }
                break;
            case -90:
                // Six bytes from offset 2 go out unsigned as parameters 100 to 105 in order.
                CanbusFactory.sendParam(100, data[offset + 2] & 255);
                CanbusFactory.sendParam(101, data[offset + 3] & 255);
                CanbusFactory.sendParam(102, data[offset + 4] & 255);
                CanbusFactory.sendParam(103, data[offset + 5] & 255);
                CanbusFactory.sendParam(104, data[offset + 6] & 255);
                CanbusFactory.sendParam(105, data[offset + 7] & 255);
                break;
            case -16:
                // The name takes every byte from offset 2 up to length, decoded with the platform
                // default charset, so length must be at least 2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(DisplayCommands.tempTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.tempTask);
        EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.tempTask);
        EventMain.NE_APP_ID.removeNotify(DisplayCommands.tempTask);

        EventMain.NE_ACC_ON.removeNotify(resetTask);
        HandlerAnalysis.remove1STick(countdownTask);
    }
}
