/*
 * Provides a BaseModule whose every override is empty. Init, release, commands and frames change
 * no state, get answers null for any query, and register keeps no callback. A caller gets no
 * output, no state change and no retained reference from it.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class DefaultCanbusHandler extends BaseModule {

    @Override
    public void onInit() {
        // Default implementation does nothing
    }

    @Override
    public void onRelease() {
        // Default implementation does nothing
    }

    @Override
    public void cmd(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Default implementation does nothing
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Default implementation does nothing
    }

    @Override
    public ModuleObject get(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Callers get null for every what, whatever the arguments.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Default implementation does nothing
    }
}
