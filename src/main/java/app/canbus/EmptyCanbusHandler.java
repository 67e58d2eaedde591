/*
 * Implements every BaseModule hook as a no-op. Init, release, commands, incoming frames and
 * callback registration do nothing, and get returns null for every request.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class EmptyCanbusHandler extends BaseModule {

    @Override
    public void onInit() {

    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {

    }

    @Override
    public ModuleObject get(int requestId, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {

    }

    @Override
    public void register(IModuleCallback request, int key, int subKey) {

    }

    @Override
    public void onRelease() {

    }
}
