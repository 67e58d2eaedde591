/*
 * Gives BaseModule an implementation that ignores everything: no setup, no cleanup, no reaction to
 * commands or frames, no kept callback, and a null result for every get. Holding an instance never
 * produces output or state.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class NullCanbusHandler extends BaseModule {

    @Override
    public void onInit() {
        // No initialization needed
    }

    @Override
    public void onRelease() {
        // No cleanup needed
    }

    @Override
    public void cmd(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // No-op: ignores all commands
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // No-op: ignores all CAN frames
    }

    @Override
    public ModuleObject get(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Callers must handle null, because no query ever returns data.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // No-op: doesn't register callbacks
    }
}
