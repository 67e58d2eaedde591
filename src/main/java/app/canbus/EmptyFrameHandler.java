/*
 * Provides a module whose lifecycle, frame, command and register hooks all do nothing. get returns
 * null, so the module can occupy a slot without reacting to anything.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

/** No-op handler. */
public class EmptyFrameHandler extends BaseModule {

    public EmptyFrameHandler() {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
    }

    @Override
    public void cmd(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public ModuleObject get(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
        // Callers of get receive null rather than a state object.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int mask, int flags) {
    }
}
