/*
 * Decodes two frame types into numbered parameters and a display name, serves stored values back
 * by index, and ties a repeating task to the NE_ACC_ON event. onInit adds
 * CommandPackets.repeatStartTask to that event, and onRelease removes it and also removes
 * repeatTask from BusSender, so the two calls belong together. Incoming type 0x01 frames go
 * through parseRadarFrame, and register reads from DataCanbus.DATA.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import app.canbus2.BusSender;
import app.canbus.CanCommands;
import util.ModuleCallbackList;
import app.canbus2.CanbusState;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CommandPackets;
import module.canbus.DataCanbus;

public class ChannelModule extends BaseModule {

    @Override
    public void onInit() {
        settings.loadMode = 0;
        settings.autoStart = 1;
        settings.blocking = 0;
        settings.supportLevel = 0;
        settings.packageNames = null;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void cmd(int widget, int[] intData, float[] floatData,
                                  String[] strData) {
        // 无输出事件
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Type 0x01 goes to parseRadarFrame and 0x71 sets the name; every other type is ignored.
        int type = data[offset] & 0xFF;

        switch (type) {
            case 0x01:
                parseRadarFrame(data, offset);
                break;
            case 0x71:  // 系统名称
                // The length - 2 bytes after the header are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(
                        new String(data, offset + 2, length - 2));
                break;
        }
    }

    private void parseRadarFrame(byte[] data, int offset) {
        int b2 = data[offset + 2] & 0xFF;
        int b3 = data[offset + 3] & 0xFF;
        int b4 = data[offset + 4] & 0xFF;

        // The top four bits of the first payload byte become 0/1 parameters 10, 11, 12 and 16; its
        // low nibble is unused.
        int fl = (b2 >> 7) & 1;
        int fr = (b2 >> 6) & 1;
        int fc = (b2 >> 5) & 1;
        int rl = (b2 >> 4) & 1;

        CanbusFactory.sendParam(10, fl);
        CanbusFactory.sendParam(11, fr);
        CanbusFactory.sendParam(12, fc);
        CanbusFactory.sendParam(16, rl);

        // The low nibble is published directly as parameter 21: b3 = 0x43 gives 3 for parameter 21
        // and mode 4 below.
        int mode = (b3 >> 4) & 0x0F;  // upper nibble
        CanbusFactory.sendParam(21, b3 & 0x0F);

        // Modes 1 to 5 set flags 18, 19 and 20 as listed, so mode 4 sets 18 and 20. The default
        // branch clears all three for 0 and for 6 to 15.
        switch (mode) {
            case 1:
                CanbusFactory.sendParam(18, 0);
                CanbusFactory.sendParam(19, 1);
                CanbusFactory.sendParam(20, 0);
                break;
            case 2:
                CanbusFactory.sendParam(18, 0);
                CanbusFactory.sendParam(19, 1);
                CanbusFactory.sendParam(20, 1);
                break;
            case 3:
                CanbusFactory.sendParam(18, 0);
                CanbusFactory.sendParam(19, 0);
                CanbusFactory.sendParam(20, 1);
                break;
            case 4:
                CanbusFactory.sendParam(18, 1);
                CanbusFactory.sendParam(19, 0);
                CanbusFactory.sendParam(20, 1);
                break;
            case 5:
                CanbusFactory.sendParam(18, 1);
                CanbusFactory.sendParam(19, 0);
                CanbusFactory.sendParam(20, 0);
                break;
            default:
                CanbusFactory.sendParam(18, 0);
                CanbusFactory.sendParam(19, 0);
                CanbusFactory.sendParam(20, 0);
                break;
        }

        // The third payload byte is published unchanged.
        CanbusFactory.sendParam(27, b4);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 96 return without calling the callback.
        if (updateCode < 0 || updateCode >= 97) return;
        ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
    }

    @Override
    public ModuleObject get(int widget, int[] intData, float[] floatData,
                                    String[] strData) {
        // Always returns null.
        return null;
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        BusSender.removeCallback(CommandPackets.repeatTask);
    }
}
