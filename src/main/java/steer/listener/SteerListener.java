package steer.listener;

import app.ObjApp;

import util.ToolkitMisc;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IModuleCallback;

/**
 * IRemoteModule implementation that only handles string command 0.
 */
public class SteerListener extends IRemoteModule.Stub {
    public static SteerListener instance;

    /**
     * Returns the shared instance, creating it when needed.
     */
    public static synchronized SteerListener getInstance() {
        if (instance == null) {
            instance = new SteerListener();
        }
        return instance;
    }

    /**
     * Handles a command sent to this module.
     */
    @Override
    public void cmd(int channel, int[] intValues, float[] floatValues, String[] strValues) {
        // Only channel 0 is handled; every other channel is ignored.
        switch (channel) {
            case 0:
                // Requires at least one string and a non-null first one; otherwise nothing
                // happens.
                if (ToolkitMisc.strsOk(strValues, 1) && strValues[0] != null) {
                    ObjApp.getMsgView();
                }
                break;
        }
    }

    /**
     * This module has no state to query.
     */
    @Override
    public ModuleObject get(int channel, int[] intValues, float[] floatValues, String[] strValues) {
        // Always null for every channel.
        return null;
    }

    /**
     * Callbacks are dropped, so registering here never yields updates.
     */
    @Override
    public void unregister(IModuleCallback callback, int channel) {
    }

    @Override
    public void register(IModuleCallback callback, int channel, int data) {
    }
}
