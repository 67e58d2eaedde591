/*
 * Sets the display name from one kind of bus frame; every other callback does nothing, and get
 * returns null.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class TextInfoHandler extends BaseModule {

    @Override
    public void onInit() {
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        if (data[off + 1] != -16) {
            return;
        }
        // Bytes after the two header bytes become the name, decoded with the platform default
        // charset; a len below 2 makes this constructor throw.
        CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
    }

    @Override
    public void cmd(int bitmask, int[] data, float[] fdata, String[] sdata) {
    }

    @Override
    public ModuleObject get(int bitmask, int[] data, float[] fdata, String[] sdata) {
        return null;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback request, int mask, int op) {
    }
}
