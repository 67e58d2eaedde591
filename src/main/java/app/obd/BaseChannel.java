/*
 * Provides do-nothing versions of the ModuleRemote stub methods and empty onStart and onStop
 * hooks, so a channel subclass overrides only the calls it handles.
 */
package app.obd;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;

/**
 * Base implementation of the ModuleRemote interface.
 * Subclasses override sendValues, onStart and onStop to handle channel-specific logic.
 */
public class BaseChannel extends ModuleRemote.Stub {

    @Override
    public void sendValues(int type, int[] a2, float[] a3, String[] a4) {
    }

    @Override
    public ModuleData queryState(int type, int[] a2, float[] a3, String[] a4) {
        // Any channel that does not override queryState returns null to its callers.
        return null;
    }

    @Override
    public void registerCallback(Request request, int cb) {
    }

    @Override
    public void registerCallbackWithMask(Request request, int timestamp, int observation) {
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
