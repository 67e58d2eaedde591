/*
 * Implements the module hooks shown as no-ops: get returns null, parseFrame reads the id byte at
 * offset and then ignores it, and commands and callback registrations do nothing.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class EmptyProtocol extends BaseModule {

    public EmptyProtocol() {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int cmd, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
    }

    @Override // app.canbus.BaseModule
    public void cmd(int cmd, int[] values, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] array, int offset, int length) {
        switch (array[offset] & 255) {
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int index, int mask) {
    }
}
