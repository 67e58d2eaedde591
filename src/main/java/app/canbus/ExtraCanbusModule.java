/*
 * Decodes frames from a second CAN adapter into numbered parameter slots, the steering angle and
 * the display name, and writes a fixed MCU frame two seconds after each ACC-on. The byte at offset
 * picks the frame type, and fields are read from offset+2 on. onInit registers refreshTask and
 * fills the settings; onRelease removes it. register replays cached slot values for ids 0 to 113,
 * while get returns null and cmd does nothing.
 */
package app.canbus;

import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.HandlerUI;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.main.EventMain;

public class ExtraCanbusModule extends BaseModule{

    /**
     * Each ACC-on posts keyTask on the UI handler 2000 ms later instead of writing at once.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            HandlerUI.getInstance().postDelayed(getKeyTask(ExtraCanbusModule.this), 2000);
        }
    };
    public Runnable keyTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(0xE3, 0x89,0x1,0xa);
        }
    };

    /**
     * Static accessor so the anonymous refreshTask can reach keyTask.
     */
    public static Runnable getKeyTask(ExtraCanbusModule con) {
        return con.keyTask;
    }

    @Override
    public void onInit() {
        // onRelease removes this same refreshTask instance.
        EventMain.NE_ACC_ON.addNotify(refreshTask, 1);

        settings.packageNames = new String[] { "com.valdetra.canbus" };
        settings.keyMode = 1;
        settings.displayMode = 1;
        settings.audioMode = 0;
        settings.radioMode = 0;

        settings.doorMode = 0;
        settings.climateMode = 0;
        settings.radarMode = 0;

        settings.startMode = 1;

        settings.trackMode = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte value2 = data[offset];

        // The frame type here is data[offset] itself, not the following byte.
        switch (value2) {

            case 0x30:

                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 0x24:

                int value = data[offset+2];

                // With reverseFlag set, bits 7 and 6 swap between slots 2 and 1; bits 5, 4 and 3
                // go to slots 4, 3 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2,(value >> 7 & 0x1));
                    CanbusFactory.sendParam(1,(value >> 6 & 0x1));
                }

                else {
                    CanbusFactory.sendParam(2,(value >> 6 & 0x1));
                    CanbusFactory.sendParam(1,(value >> 7 & 0x1));
                }
                CanbusFactory.sendParam(4,(value >> 5 & 0x1));
                CanbusFactory.sendParam(3,(value >> 4 & 0x1));

                CanbusFactory.sendParam(5,(value >> 3 & 0x1));
                break;

            case 0x29:
                // Byte 2 comes before byte 3, with 6303 as the last argument.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 6303);
                break;

            case 0x68:
                // 16-bit values in this module are little-endian, the higher address being the
                // high byte. Example: 0x2C, 0x01 gives 300.
                CanbusFactory.sendIntArray(112, new int[]{data[offset+3] << 8 & 0xFF00 | data[offset+2] & 0xFF});
                break;

            case 0x70:
                // The four pairs go to slots 100, 99, 102 and 101 in that order; the single bytes
                // 2 and 11 go to 104 and 103.
                CanbusFactory.sendParam(100, (data[offset+4] << 8 & 0xFF00 | data[offset+3] & 0xFF));
                CanbusFactory.sendParam(99, (data[offset+6] << 8 & 0xFF00 | data[offset+5] & 0xFF));
                CanbusFactory.sendParam(102, (data[offset+8] << 8 & 0xFF00 | data[offset+7] & 0xFF));
                CanbusFactory.sendParam(101, (data[offset+10] << 8 & 0xFF00 | data[offset+9] & 0xFF));
                CanbusFactory.sendParam(104, (data[offset+2] & 0xFF));
                CanbusFactory.sendParam(103, (data[offset+11] & 0xFF));
                break;

            case 0x71:

                // 24-bit little-endian from bytes 6 to 8. Example: 0x01, 0x00, 0x01 gives 65537.
                CanbusFactory.sendParam(109, (data[offset+8] << 16 & 0xFF0000 | data[offset+7] << 8 & 0xFF00 | data[offset+6] & 0xFF));
                CanbusFactory.sendParam(110, (data[offset+5] << 8 & 0xFF00 | data[offset+4] & 0xFF));
                CanbusFactory.sendIntArray(111, new int[]{data[offset+3] << 8 & 0xFF00 | data[offset+2] & 0xFF});

                break;

            case 0x21:
                value = data[offset+3] & 0xFF;
                int value0 = data[offset+2] & 0xFF;

                // Bits 7 to 1 of offset+2 go to slots 10, 11, 12, 16, 13, 14 and 15 in the order
                // written; bit 0 is not used.
                CanbusFactory.sendParam(10, (value0 >> 7 & 0x1));
                CanbusFactory.sendParam(11, (value0 >> 6 & 0x1));
                CanbusFactory.sendParam(12, (value0 >> 5 & 0x1));
                CanbusFactory.sendParam(16, (value0 >> 4 & 0x1));
                CanbusFactory.sendParam(13, (value0 >> 3 & 0x1));
                CanbusFactory.sendParam(14, (value0 >> 2 & 0x1));
                CanbusFactory.sendParam(15, (value0 >> 1 & 0x1));

                CanbusFactory.sendParam(18, (value >> 7 & 0x1));
                CanbusFactory.sendParam(19, (value >> 6 & 0x1));
                // Bit 5 of offset+3 goes out alone as slot 20 and also as the low bit of the
                // three-bit field in slot 77.
                CanbusFactory.sendIntArray(20, new int[]{value >> 5 & 0x1});
                CanbusFactory.sendParam(77, (value >> 5 & 0x7));
                CanbusFactory.sendParam(21, (value >> 0 & 0xF));

                CanbusFactory.sendParam(37, ((data[offset+6] & 0xFF) >> 6 & 0x1));

                int value1 = data[offset+4] & 0xFF;
                int value3 = data[offset+5] & 0xFF;

                // The property swaps the two temperature bytes.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",false)) {
                    value1 = data[offset+5] & 0xFF;
                    value3 = data[offset+4] & 0xFF;
                }

                // For each side, raw 0 maps to -2 and raw 127 to -3; any other byte goes out
                // unchanged.
                if (value1 == 0) { CanbusFactory.sendParam(27, -2); }
                else {
                    if (value1 == 127) {
                        CanbusFactory.sendParam(27, -3);
                    }
                    else {
                        CanbusFactory.sendParam(27, value1);
                    }
                }

                if (value3 == 0) { CanbusFactory.sendParam(28, -2); }
                else {
                    if (value3 == 127) {
                        CanbusFactory.sendParam(28, -3);
                    }
                    else {
                        CanbusFactory.sendParam(28, value3);
                    }
                }

                break;
        }

    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(refreshTask);
    }

    @Override
    public void register(IModuleCallback callback, int dataId, int mask) {
        // Ids outside 0 to 113 get no reply.
        if (dataId >= 0 && dataId < 114) {
            ModuleCallbackList.update(callback, dataId, CanBusState.slotValues[dataId]);
        }
    }

    @Override
    public ModuleObject get(int queryType, int[] args, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int what, int[] args, float[] floats, String[] strings) {

    }

}
