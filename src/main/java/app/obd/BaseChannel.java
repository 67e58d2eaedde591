package app.obd;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IModuleCallback;

/**
 * Base implementation of the IRemoteModule interface.
 * Subclasses override sendValues, onStart and onStop to handle channel-specific logic.
 */
public class BaseChannel extends IRemoteModule.Stub {

    @Override
    public void cmd(int type, int[] a2, float[] a3, String[] a4) {
    }

    @Override
    public ModuleObject get(int type, int[] a2, float[] a3, String[] a4) {
        return null;
    }

    @Override
    public void unregister(IModuleCallback request, int cb) {
    }

    @Override
    public void register(IModuleCallback request, int timestamp, int observation) {
    }

    /**
     * Called when this channel starts.
     */
    public void onStart() {
    }

    /**
     * Called when this channel stops.
     */
    public void onStop() {
    }

}
