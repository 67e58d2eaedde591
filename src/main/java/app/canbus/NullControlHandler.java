/*
 * Implements every module hook as a no-op: frames are dropped, commands ignored, queries answer
 * null, and nothing registers or releases.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class NullControlHandler extends BaseModule {

    @Override
    public void onInit() {
    }

    @Override
    public void parseFrame(byte[] msg, int from, int len) {
    }

    @Override
    public void cmd(int id, int[] ivs, float[] fvs, String[] svs) {
    }

    @Override
    public ModuleObject get(int id, int[] ivs, float[] fvs, String[] svs) {
        return null;
    }
    
    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback callback, int code, int mask) {

    }
}
