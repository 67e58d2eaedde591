/*
 * Gives a BaseModule whose lifecycle, command, frame and register callbacks all do nothing, and
 * whose get always returns null, for use where a module object is required but no bus handling
 * should happen.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class NullCanbusModule extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int dataLen) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public ModuleObject get(int msgId, int[] intArgs, float[] floatArgs, String[] strArgs) {
        return null;
    }
}
