/*
 * Supplies a module that handles no commands, frames or callbacks and returns null from get.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class NullModule2 extends BaseModule {

    /**
     * Sets appPackages to null and the app, event, climate and option flags to 0; orientationFlag
     * and layoutFlag are not touched here.
     */
    @Override
    public void onInit() {
        settings.appPackages = null;
        settings.appFlag = 0;
        settings.eventFlag = 0;
        settings.climateFlag = 0;
        settings.optionFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
    }
}
