/*
 * Bridges a climate controller and the canbus layer in both directions. Commands from cmd reach
 * the MCU through ToolkitDev.writeMcu, either as a one-shot value followed by zero or, in mode 1
 * of setMode, as a value that pollTask keeps resending until mode 2 or onRelease clears the
 * running flag. parseFrame decodes incoming frames into numbered parameters for CanbusFactory, and
 * register answers a subscriber with the stored value of its slot. The static pendingValue and the
 * instance flag running are the state shared between setMode and pollTask.
 */
package app.canbus;

import android.os.SystemProperties;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import util.HandlerRemove;
import dev.ToolkitDev;

/**
 * Climate module. Outgoing commands go through ToolkitDev.sendMcuData with the fixed
 * leading arguments 227, -127, 1. Incoming frames are dispatched on the byte at offset + 1.
 */
public class ClimateModule13 extends BaseModule {

    /**
     * Value the poll loop resends; -1 means none, so the loop keeps rescheduling itself but sends
     * nothing. Being static, it is shared by every instance.
     */
    public static int pendingValue = -1;
    /**
     * Gate for pollTask; set by setMode(1), cleared by setMode(2) and by onRelease.
     */
    public boolean running = false;

    // Resends the pending value every 20 ms while running
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (pendingValue != -1) {
                sendCommand(pendingValue);
            }
            // Rescheduling only after the running check means a stopped loop posts nothing
            // further, so the chain ends one tick after running turns false.
            HandlerRemove.getInstance().postDelayed(this, 20);
        }
    };

    @Override
    public void onInit() {
        // Sets the inherited settings for this module, including a single package name.
        settings.packageNames = new String[] { "com.valdetra.canbus" };
        settings.packageFlag = 1;
        settings.activeFlag = 1;
        settings.secondaryFlag = 0;
        settings.primaryFlag = 1;
        settings.auxiliaryFlag = 1;
        settings.tertiaryFlag = 0;
    }

    @Override
    public void cmd(int command, int[] ints, float[] floats, String[] strings) {
        // Command 65536 carries a mode in ints[0] and a value in ints[1], and with fewer than two
        // ints it is dropped. Any other command number is itself the byte sent by sendAndReset.
        if (command == 65536) {
            if (ints != null && ints.length > 1) {
                setMode(ints[0], ints[1]);
            }
        } else {
            sendAndReset(command);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The byte after offset selects the frame type, and types other than 0x73, 0x72 and 0x7B
        // have no effect.
        switch (data[offset + 1]) {
            case 0x73: {
                // Bits 4 to 2 of b2 and bits 6 to 4 of b3 go out as 0/1 flags, while b3 bits 3..2
                // and 1..0 go out as two-bit values 0..3; for b3 = 0x5B this gives 11=1, 16=0,
                // 65=1, 30=2, 29=3.
                int b2 = data[offset + 2] & 0xFF;
                int b3 = data[offset + 3] & 0xFF;
                int b6 = data[offset + 6] & 0xFF;
                int b7 = data[offset + 7] & 0xFF;

                CanbusFactory.sendParam(12, (b2 >> 4) & 1);
                CanbusFactory.sendParam(13, (b2 >> 3) & 1);
                CanbusFactory.sendParam(62, (b2 >> 2) & 1);
                CanbusFactory.sendParam(11, (b3 >> 6) & 1);
                CanbusFactory.sendParam(16, (b3 >> 5) & 1);
                CanbusFactory.sendParam(65, (b3 >> 4) & 1);
                CanbusFactory.sendParam(30, (b3 >> 2) & 3);
                CanbusFactory.sendParam(29, (b3 >> 0) & 3);

                int leftTemp = data[offset + 4] & 0xFF;
                int rightTemp = data[offset + 5] & 0xFF;
                // When the persistent system property is true, bytes 4 and 5 are swapped before
                // the special-value mapping, so the codes follow the swapped sides.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5] & 0xFF;
                    rightTemp = data[offset + 4] & 0xFF;
                }

                // Raw values 0xFF, 0 and 1 map to special codes
                if (leftTemp == 0xFF) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (leftTemp == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }

                if (rightTemp == 0xFF) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else if (rightTemp == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }

                // Bits 6 and 5 of b6 go out alone, but bit 4 is sent twice: as a one-element array
                // for 18 and as part of the whole upper nibble for 77. For b6 = 0x5A this gives
                // 20=1, 19=0, 18={1}, 77=5.
                CanbusFactory.sendParam(20, (b6 >> 6) & 1);
                CanbusFactory.sendParam(19, (b6 >> 5) & 1);
                CanbusFactory.sendParam(18, new int[] { (b6 >> 4) & 1 });
                CanbusFactory.sendParam(77, (b6 >> 4) & 15);

                // The low nibble can reach 15 but is capped at 8, so b6 = 0x5A (nibble 10) reports
                // 8.
                int leftVent = b6 & 15;
                if (leftVent < 0) {
                    leftVent = 0;
                } else if (leftVent > 8) {
                    leftVent = 8;
                }
                CanbusFactory.sendParam(21, leftVent);

                CanbusFactory.sendParam(24, (b7 >> 6) & 1);
                CanbusFactory.sendParam(23, (b7 >> 5) & 1);
                CanbusFactory.sendParam(22, (b7 >> 4) & 1);
                // Same cap as the left side, applied to the low nibble of b7.
                int rightVent = b7 & 15;
                if (rightVent < 0) {
                    rightVent = 0;
                } else if (rightVent > 8) {
                    rightVent = 8;
                }
                CanbusFactory.sendParam(25, rightVent);
                break;
            }
            case 0x72: {
                int pressure = data[offset + 5] & 0xFF;
                break;
            }
            case 0x7B: {
                // The name is the bytes from offset + 2 through offset + length - 1, decoded with
                // the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
        }
    }

    public final void sendCommand(int value) {
        // The cast keeps only the low 8 bits, so 300 goes out as 44.
        ToolkitDev.writeMcu(227, -127, 1, (byte) value);
    }

    public final void setMode(int mode, int value) {
        // Mode 1 stores the value and starts the loop. Mode 2 stops it, forgets the value and
        // sends a single 0. Other modes do nothing.
        if (mode == 1) {
            pendingValue = value;
            running = true;
            HandlerRemove.getInstance().post(pollTask);
        } else if (mode == 2) {
            running = false;
            pendingValue = -1;
            sendCommand(0);
        }
    }

    public final void sendAndReset(int value) {
        // Sends the value and then a zero at once, unlike setMode(1), which keeps resending until
        // stopped.
        ToolkitDev.writeMcu(227, -127, 1, (byte) value);
        ToolkitDev.writeMcu(227, -127, 1, 0);
    }

    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Only slots 0..97 are answered, with the value stored for that slot in
        // CanBusState.slotValues; other slot numbers are ignored.
        if (slot >= 0 && slot < 98) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleObject get(int command, int[] ints, float[] floats, String[] strings) {
        // Always returns null.
        return null;
    }

    @Override
    public void onRelease() {
        // Stops the poll loop at its next tick; pendingValue is left unchanged.
        running = false;
    }
}
