/*
 * A BaseModule whose overrides are all empty: registering, init, release, commands and frame
 * parsing have no effect, and get always returns null.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

/**
 * CAN module that does nothing.
 */
public class NullPanel extends BaseModule 
{

    @Override
    public void register(final IModuleCallback callback, final int id, final int mask) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(final int id, final int[] ints, final float[] floats, final String[] strings) {
    }

    @Override
    public ModuleObject get(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int length) {
    }
}
