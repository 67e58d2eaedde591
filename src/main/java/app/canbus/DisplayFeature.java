/*
 * Forwards two display commands to the MCU as frames led by 227 and ignores every other type. It
 * parses no frames, keeps no state and returns null for queries.
 */
package app.canbus;

import dev.ToolkitDev;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class DisplayFeature extends BaseModule {
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        switch (type) {
            // Writes a fixed frame only when ints[0] is 0.
            case 1003:
                if (ints[0] == 0) {
                    ToolkitDev.writeMcu(227, 2, 2, 241, 0);
                    return;
                }
                return;
            case 1029:
                if (hasLength(ints, 3)) {
                    // scale the touch point to a 0..4096 range of the screen size
                    int x = (ints[1] * 4096) / ObjApp.getWidth();
                    int y = (ints[2] * 4096) / ObjApp.getHeight();
                    int val = ints[0] == 0 ? 1 : 0;
                    ToolkitDev.writeMcu(227, 5, 5, val, (x >> 8) & 255, x & 255, (y >> 8) & 255, y & 255);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) { }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onInit() { }
    @Override
    public void onRelease() { }
    @Override
    public void register(IModuleCallback request, int index, int mask) { }
}
