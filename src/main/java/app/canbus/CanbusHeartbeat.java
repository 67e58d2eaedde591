/*
 * Keeps an MCU heartbeat going and decodes incoming status frames into numbered parameters. start
 * fills the settings and registers resetRunnable on ChannelTable.eventBus. Each event makes
 * resetRunnable add tickRunnable as a CanbusKeys timer and arm the shared countdown at 5.
 * tickRunnable then sends data until the countdown runs out and removes itself. stop undoes both
 * registrations, sendValues turns command types into MCU writes, and parseFrame dispatches on the
 * first frame byte.
 */
package app.canbus;

import android.os.SystemProperties;

import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.canbus2.CanbusKeys;
import app.core.SystemServices;
import app.settings.ChannelTable;
import app.settings.DataState;
import util.log.LogType;

public class CanbusHeartbeat extends BaseModule {
    /**
     * Shared by both runnables; it is 0 until the first reset, then set back to 5 whenever a burst
     * starts or ends.
     */
    public int countdown = 0;

    public Runnable resetRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanbusKeys.addTimer(CanbusHeartbeat.this.tickRunnable);
            CanbusHeartbeat.this.countdown = 5;
        }
    };
    public Runnable tickRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Decrements before testing, so a burst armed at 5 sends on the ticks that reach 4, 3,
            // 2 and 1, then stops on the fifth. The second write goes out only while
            // DataState.accOn is 1.
            CanbusHeartbeat.this.countdown--;
            if (CanbusHeartbeat.this.countdown > 0) {
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(227, 144, 1, 48);
                    return;
                }
                return;
            }
            CanbusKeys.removeTimer(CanbusHeartbeat.this.tickRunnable);
            CanbusHeartbeat.this.countdown = 5;
        }
    };

    @Override // app.canbus.BaseModule
    public void start() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.usePackages = 1;
        this.settings.enabled = 1;
        this.settings.delay = 0;
        this.settings.retries = 0;
        this.settings.options = 0;
        ChannelTable.eventBus.register(this.resetRunnable, 1);
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
        // The array is not length-checked: type 0 needs two elements, type 1 one and type 1040
        // three, or the read throws ArrayIndexOutOfBoundsException. Unlisted types do nothing.
        switch (type) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 130, 2, ints[0], ints[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 144, 1, ints[0]);
                return;
            case 1040:
                // Logs every element in hex first, then forwards ints[1] and ints[2] only when
                // ints[0] is 0.
                SystemServices.getSettingsStore().log(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + HexFormatter.format(ints, 0, ints.length));
                if (ints[0] == 0) {
                    SerialDeviceSetup.sendMcuData(227, 130, 2, ints[1], ints[2]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Type 8 reads up to offset + 9, so it needs ten bytes; type 48 needs at least two.
        switch (buffer[offset]) {
            case 8:
                int versionByte = buffer[offset + 2] & 255;
                int statusByte = buffer[offset + 3] & 255;
                CanbusFactory.sendParam(10, (versionByte >> 7) & 1);
                CanbusFactory.sendParam(53, (versionByte >> 6) & 1);
                CanbusFactory.sendParam(62, (versionByte >> 5) & 1);
                CanbusFactory.sendParam(19, (statusByte >> 6) & 1);
                CanbusFactory.sendParam(20, (statusByte >> 5) & 1);
                CanbusFactory.sendParam(49, (statusByte >> 4) & 1);
                CanbusFactory.sendParam(23, (statusByte >> 2) & 1);
                CanbusFactory.sendParam(24, (statusByte >> 1) & 1);
                CanbusFactory.sendParam(50, (statusByte >> 0) & 1);
                // The high nibble goes through the int-array overload of sendParam and the low
                // nibble through the int form; bytes 7 and 8 follow the same split.
                CanbusFactory.sendParam(21, new int[]{(buffer[offset + 4] >> 4) & 15});
                CanbusFactory.sendParam(25, (buffer[offset + 4] >> 0) & 15);
                int leftTemp = buffer[offset + 5] & 255;
                int rightTemp = buffer[offset + 6] & 255;
                // When the persisted boolean property is true, the two temperature bytes swap
                // sides before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = buffer[offset + 6] & 255;
                    rightTemp = buffer[offset + 5] & 255;
                }
                // Raw 0 and 31 become the markers -2 and -3, and other values map linearly; for
                // example, 10 gives 10 * 5 + 155 = 205.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, (leftTemp * 5) + 155);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 31) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, (rightTemp * 5) + 155);
                }
                CanbusFactory.sendParam(31, new int[]{(buffer[offset + 7] >> 4) & 15});
                CanbusFactory.sendParam(29, (buffer[offset + 7] >> 0) & 15);
                CanbusFactory.sendParam(32, new int[]{(buffer[offset + 8] >> 4) & 15});
                CanbusFactory.sendParam(30, (buffer[offset + 8] >> 0) & 15);
                CanbusFactory.sendParam(98, (buffer[offset + 9] >> 7) & 1);
                return;
            case 48:
                // The bytes after the first two are decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void stop() {
        ChannelTable.eventBus.unregister(this.resetRunnable);
        // Removing the timer as well stops a burst that is already running.
        CanbusKeys.removeTimer(this.tickRunnable);
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int index, int mask) {
        if (index >= 0 && index < 99) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int mode, int[] params, float[] floats, String[] strings) {
        return null;
    }
}
