/*
 * Handles one command: command 1029 with a leading zero maps a screen point to the 0..255 range
 * and writes it to the MCU. The other overrides return null or do nothing, and onInit only resets
 * the shared settings, with enabled set to 1.
 */
package app.canbus;

import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.ObjApp;

public class BrightnessControl extends BaseModule {

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.mode = 0;
        this.settings.level = 0;
        this.settings.status = 0;
        this.settings.brightness = 0;
        this.settings.priority = 0;
        this.settings.enabled = 1;
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        if (cmd == 1029) {
            if (hasLength(ints, 3) && ints[0] == 0) {
                // scale the coordinates to the 0..255 range
                int scaledX = (ints[1] * 255) / ObjApp.getWidth();
                int scaledY = (ints[2] * 255) / ObjApp.getHeight();
                // Integer division truncates, so x = 400 on an 800-pixel-wide screen gives
                // 400*255/800 = 127. The &255 masks keep each value to one byte.
                ToolkitDev.writeMcu(227, 112, scaledX & 255, scaledY & 255);
            }
        }
    }

    @Override
    public void onRelease() {
    }
}
